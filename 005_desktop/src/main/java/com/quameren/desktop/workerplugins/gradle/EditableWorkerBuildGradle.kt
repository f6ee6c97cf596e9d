/*
 * Carries generated build script text plus catalog aliases that could not be mapped.
 */
package com.quameren.desktop.workerplugins.gradle

data class EditableWorkerBuildGradle(
    val content: String,
    val unresolvedAliases: List<String>,
)
