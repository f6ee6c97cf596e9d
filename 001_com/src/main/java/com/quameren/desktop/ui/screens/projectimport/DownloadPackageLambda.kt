/*
 * Runs one package download as a suspend function: it asks the downloader for the listing's entry
 * and passes a returned file to the callback. A failure is written into the shared error state
 * instead. The downloading flag is set to false on every exit path, including success, failure and
 * cancellation.
 */
package com.quameren.desktop.ui.screens.projectimport

import androidx.compose.runtime.MutableState
import com.quameren.desktop.domain.projectpackage.MarketplaceProjectListing
import com.quameren.desktop.domain.projectpackage.PackageDownloader
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

internal class DownloadPackageLambda(
    private val packageDownloader: PackageDownloader,
    private val listing: MarketplaceProjectListing,
    private val onDownloaded: (File) -> Unit,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val downloading: androidx.compose.runtime.MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(
        scope: CoroutineScope
    ) {
        try {
            // A null result means the download failed or its checksum did not match
            val file = packageDownloader.downloadPackage(listing.entry)
            if (file == null) {
                errorMessage.value = "The download failed or did not match the Marketplace's checksum. Try again."
            } else {
                onDownloaded(file)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation propagates instead of showing up as an error
            // message. The finally block still resets the flag.
            throw e
        } catch (e: Exception) {
            errorMessage.value = e.message ?: "The download failed."
        } finally {
            downloading.value = false
        }
    }
}
