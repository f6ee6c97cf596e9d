package com.quameren.desktop.domain.marketplace

// Outcome of one installation attempt.
sealed interface PluginInstallResult {

    // The package was merged into the installed set.
    data class Installed(
        val pluginId: String,
        val versionNumber: Int,
        val wasUpdate: Boolean
    ) : PluginInstallResult

    // This exact version is already installed.
    data class AlreadyInstalled(val pluginId: String, val versionNumber: Int) : PluginInstallResult

    // The install could not be completed; [reason] says why.
    data class Failed(val reason: String) : PluginInstallResult
}
