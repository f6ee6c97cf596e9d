package com.quameren.desktop.ui.screens.projects.packages

import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.projectpackage.CatalogProjectRepository
import com.quameren.desktop.domain.projectpackage.MarketplaceProjectListing
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * The install flow for a catalog project: download its package, then hand the downloaded file to
 * [onDownloaded].
 */
private class DownloadProjectAction(
    private val catalog: CatalogProjectRepository,
    private val project: MarketplaceProjectListing,
    private val onDownloaded: (File) -> Unit,
    private val error: MutableState<String?>,
    private val busy: MutableState<Boolean>,
) {
    /**
     * Download the project package, then hand it to the import flow. Failures end up in [error];
     * cancellation is rethrown. [busy] is cleared in every case.
     */
    suspend operator fun CoroutineScope.invoke() {
        try {
            // Null when the download failed or didn't match the checksum.
            val file = catalog.downloadPackage(project.entry)
            if (file != null) onDownloaded(file) else error.value = "The download failed or did not match the Marketplace's checksum. Try again."
        } catch (e: CancellationException) {
            // Must stay above the Exception catch, which would otherwise turn a cancelled download
            // into an error message.
            throw e // never swallow coroutine cancellation
        } catch (e: Exception) {
            // An exception without a message falls back to generic text, so error is never left
            // null after a failure.
            error.value = e.message ?: "The download failed."
        } finally {
            // Runs after success, failure and cancellation alike, so the form never stays busy.
            busy.value = false
        }
    }
}
