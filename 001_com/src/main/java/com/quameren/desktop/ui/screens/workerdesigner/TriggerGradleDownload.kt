package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.data.services.GradleWrapperProvider
import kotlin.coroutines.cancellation.CancellationException

/** Triggers an explicit Gradle distribution download. */
internal suspend fun triggerGradleDownload(): DownloadResult =
    try {
        // Download progress is not reported here.
        val result = GradleWrapperProvider.downloadDistribution { }
        if (result.isSuccess) {
            DownloadResult(success = true)
        } else {
            // A failure without a message gets a generic text.
            DownloadResult(
                success = false,
                error = result.exceptionOrNull()?.message ?: "Gradle download failed.",
            )
        }
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // Other exceptions become a failed result and are not rethrown.
        DownloadResult(success = false, error = "Download failed: ${exception.message}")
    }
