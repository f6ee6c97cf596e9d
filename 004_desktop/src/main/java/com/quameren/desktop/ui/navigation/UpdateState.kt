/*
 * Models an update as idle, downloading with a progress value, done, or failed with a message.
 * Each toString drops the State suffix, so IdleState prints as Idle.
 */
package com.quameren.desktop.ui.navigation

sealed class UpdateState {
    data object IdleState : UpdateState() {
        override fun toString() = "Idle"
    }

    data class DownloadingState(val progress: Float) : UpdateState() {
        override fun toString() = "Downloading(progress=$progress)"
    }

    data object DoneState : UpdateState() {
        override fun toString() = "Done"
    }

    data class ErrorState(val message: String) : UpdateState() {
        override fun toString() = "Error(message=$message)"
    }
}
