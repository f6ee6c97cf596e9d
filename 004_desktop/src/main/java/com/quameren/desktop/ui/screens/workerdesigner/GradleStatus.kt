package com.quameren.desktop.ui.screens.workerdesigner

/** Result of looking for (or downloading) the Gradle the worker build runs with. */
sealed class GradleStatus {
    data object Checking : GradleStatus()
    data class Installed(val version: String) : GradleStatus()
    data object NotFound : GradleStatus()
    data class Downloading(val version: String) : GradleStatus()
    data class Downloaded(val version: String) : GradleStatus()
    data class Error(val message: String) : GradleStatus()
}
