package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.MutableState
import com.quameren.desktop.platform.FileRevealer
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlin.coroutines.coroutineContext

internal fun setDownloadState(state: MutableState<UpdateState>, value: UpdateState) {
    state.value = value
}

/** Shows this file selected in the system file manager. */
internal fun File.revealInFolder() {
    FileRevealer.reveal(this)
}

/**
 * Downloads the release asset into the user's Downloads folder. The file is written under a
 * temporary name and only renamed once its SHA-256 matches [expectedSha256]; a mismatch, an HTTP
 * error or an I/O failure ends in [onError] and leaves no file behind.
 */
internal suspend fun startDownload(
    downloadUrl: String,
    assetName: String,
    version: String,
    expectedSha256: String,
    onProgress: (Float) -> Unit,
    onFileReady: (File) -> Unit,
    onError: (String) -> Unit,
) {
    val downloads = File(System.getProperty("user.home"), "Downloads").apply { mkdirs() }
    val target = File(downloads, assetName)
    val partial = File(downloads, "$assetName.part")
    val result = runCatching {
        withContext(Dispatchers.IO) {
            val connection = URI(downloadUrl).toURL().openConnection() as HttpURLConnection
            connection.instanceFollowRedirects = true
            try {
                if (connection.responseCode !in 200..299) {
                    error("The download of Ipek $version failed (HTTP ${connection.responseCode}).")
                }
                val total = connection.contentLengthLong
                val digest = MessageDigest.getInstance("SHA-256")
                var received = 0L
                connection.inputStream.use { input ->
                    partial.outputStream().use { output ->
                        val buffer = ByteArray(64 * 1024)
                        while (true) {
                            coroutineContext.ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            output.write(buffer, 0, read)
                            digest.update(buffer, 0, read)
                            received += read
                            if (total > 0) onProgress((received.toFloat() / total).coerceIn(0f, 1f))
                        }
                    }
                }
                val actual = digest.digest().joinToString("") { "%02x".format(it) }
                if (!actual.equals(expectedSha256.trim(), ignoreCase = true)) {
                    error("The downloaded file does not match the published checksum.")
                }
                target.delete()
                if (!partial.renameTo(target)) error("The download could not be saved to ${target.path}.")
                target
            } finally {
                connection.disconnect()
            }
        }
    }
    result.onSuccess(onFileReady).onFailure { failure ->
        partial.delete()
        // A cancelled download (the dialog closed) reports nothing.
        if (failure is CancellationException) throw failure
        onError(failure.message ?: "The download of Ipek $version failed.")
    }
}
