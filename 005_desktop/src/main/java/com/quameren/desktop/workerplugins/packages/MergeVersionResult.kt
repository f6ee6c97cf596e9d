package com.quameren.desktop.workerplugins.packages

/**
 * Outcome of merging an incoming plugin version.
 */
sealed interface MergeVersionResult {
    /** The version was installed; [wasUpdate] tells whether it replaced an existing one. */
    data class Installed(val pluginId: String, val versionNumber: Int, val wasUpdate: Boolean) : MergeVersionResult

    /** The version is already present. */
    data class AlreadyInstalled(val pluginId: String, val versionNumber: Int) : MergeVersionResult

    /** The version was refused for the given [reason]. */
    data class Refused(val reason: String) : MergeVersionResult
}
