/*
 * Result of scanning a build script: usable dependency coordinates and unmapped aliases.
 */
package com.quameren.desktop.workerplugins.gradle

data class WorkerBuildDependencyAnalysis(
    val coordinates: List<String>,
    val unresolvedAliases: List<String>,
)
