package com.quameren.desktop.ui.screens.workerdesigner

/** Result of looking for a JDK the worker build can use; shown in the build setup panel. */
sealed class JdkStatus {
    data object Checking : JdkStatus()
    data class Installed(val version: String, val path: String) : JdkStatus()
    data object NotFound : JdkStatus()
    data class Error(val message: String) : JdkStatus()
}
