/*
 * Holds one plugin version's manifest and version info with its plugin and Gradle build source as
 * text.
 */
package com.quameren.desktop.workerplugins.packages

data class WorkerPluginVersionSource(
    val manifest: WorkerPluginPackageManifest,
    val version: WorkerPluginVersionInfo,
    val pluginCode: String,
    val buildGradleCode: String
)
