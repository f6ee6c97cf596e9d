/*
 * Holds a download's outcome: a success flag and an error message.
 */
package com.quameren.desktop.ui.screens.workerdesigner

data class DownloadResult(
    val success: Boolean,
    val error: String = ""
)
