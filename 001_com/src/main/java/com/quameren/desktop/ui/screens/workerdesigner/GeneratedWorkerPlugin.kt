/*
 * Bundles one generated worker plugin's source, Gradle build script, readme and changelog, stamped
 * with creation time in epoch milliseconds.
 */
package com.quameren.desktop.ui.screens.workerdesigner

data class GeneratedWorkerPlugin(
    val workerPluginId: String,
    val workerPluginName: String,
    val workerPluginCode: String,
    val buildGradleCode: String,
    val versionNumber: Int? = null,
    val changelog: String = "",
    val generatedAt: Long = System.currentTimeMillis(),
    val readme: String = ""
) {
    /**
     * Null when unversioned; for example, versionNumber 3 gives "v3".
     */
    val versionLabel: String? get() = versionNumber?.let { "v$it" }
}
