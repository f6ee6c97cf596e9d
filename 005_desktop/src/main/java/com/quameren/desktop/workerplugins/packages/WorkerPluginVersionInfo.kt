/*
 * Describes one worker plugin version as a serializable record of its number, status, build
 * metadata and file paths, plus a label derived from the number.
 */
package com.quameren.desktop.workerplugins.packages

import kotlinx.serialization.Serializable

@Serializable
data class WorkerPluginVersionInfo(
    val versionNumber: Int,
    val status: WorkerPluginVersionStatus,
    val generatedAt: Long = System.currentTimeMillis(),
    val builtAt: Long? = null,
    val sdkVersion: String? = null,
    val changelog: String = "",
    val schemaHash: String? = null,
    val sourcePath: String,
    val buildGradlePath: String,
    val jarPath: String? = null,
    val buildLogPath: String? = null,
    val schemaPath: String? = null,
    val usesDatastore: Boolean? = null,
    val codeHash: String? = null
) {
    /**
     * Computed on each read with no backing field, so it is not serialized; a versionNumber of 3
     * gives "v3".
     */
    val versionLabel: String
        get() = "v$versionNumber"
}
