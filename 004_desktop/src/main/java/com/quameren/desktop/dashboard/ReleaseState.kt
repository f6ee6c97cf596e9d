/*
 * Models the release flow's steps; Uploading carries file and byte counts with a clamped progress
 * fraction.
 */
package com.quameren.desktop.dashboard

sealed interface ReleaseState {
    data object ConfirmingDestination : ReleaseState
    data class Uploading(
        val completedFiles: Int,
        val totalFiles: Int,
        val completedBytes: Long,
        val totalBytes: Long,
        val currentPath: String?,
    ) : ReleaseState {
        /**
         * Zero total bytes yields 0; 512 of 2048 bytes gives 0.25.
         */
        val progress: Float
            get() = if (totalBytes <= 0) 0f else (completedBytes.toDouble() / totalBytes).toFloat().coerceIn(0f, 1f)
    }
    data object Validating : ReleaseState
    data object CreatingRelease : ReleaseState
}
