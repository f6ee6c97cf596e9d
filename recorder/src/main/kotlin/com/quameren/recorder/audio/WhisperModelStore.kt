package com.quameren.recorder.audio

import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * The whisper.cpp speech model in [dataDir]: `models/<file>` (or `<file>` placed there by hand).
 * A missing model is downloaded from [ModelSpec.url], else from the URL in the system property
 * `ipek.whisper.modelUrl` or the environment variable `IPEK_WHISPER_MODEL_URL`.
 */
class WhisperModelStore(
    private val dataDir: Path,
    val spec: ModelSpec = ModelSpec.DEFAULT,
) {
    /** A model file: its name, its size (told to the user before a download) and where from. */
    data class ModelSpec(
        val fileName: String,
        val sizeBytes: Long,
        val url: String? = null,
    ) {
        companion object {
            /** whisper.cpp's multilingual "base" ggml model. */
            val DEFAULT = ModelSpec(fileName = "ggml-base.bin", sizeBytes = 147_951_465L)
        }
    }

    /** Where a downloaded model goes. */
    val modelPath: Path get() = dataDir.resolve("models").resolve(spec.fileName)

    private fun installedPath(): Path? =
        listOf(modelPath, dataDir.resolve(spec.fileName)).firstOrNull { Files.isRegularFile(it) && Files.size(it) > 0 }

    fun isInstalled(): Boolean = installedPath() != null

    /**
     * Returns the model file, downloading it first when missing and [allowDownload] agrees.
     * [onProgress] gets 0..1, or null while the size is unknown.
     */
    suspend fun ensure(
        allowDownload: suspend (ModelSpec) -> Boolean,
        onProgress: (Float?) -> Unit = {},
    ): Path = downloadLock.withLock {
        installedPath()?.let { return@withLock it }
        val url = spec.url
            ?: System.getProperty(URL_PROPERTY)?.takeIf { it.isNotBlank() }
            ?: System.getenv(URL_ENV)?.takeIf { it.isNotBlank() }
            ?: throw TranscriptionException(
                "The speech model is not installed. Put ${spec.fileName} in ${modelPath.parent}, " +
                    "or set $URL_PROPERTY to a download address.",
            )
        if (!allowDownload(spec)) throw TranscriptionException("The speech model download was declined.")
        download(url, onProgress)
    }

    private suspend fun download(url: String, onProgress: (Float?) -> Unit): Path = withContext(Dispatchers.IO) {
        Files.createDirectories(modelPath.parent)
        val part = modelPath.resolveSibling(spec.fileName + ".part")
        try {
            val connection = URI(url).toURL().openConnection().apply {
                connectTimeout = 30_000
                readTimeout = 60_000
            }
            if (connection is HttpURLConnection && connection.responseCode !in 200..299) {
                throw TranscriptionException("The speech model download failed (HTTP ${connection.responseCode}).")
            }
            val total = connection.contentLengthLong.takeIf { it > 0 }
            onProgress(if (total != null) 0f else null)
            var done = 0L
            connection.getInputStream().use { input ->
                Files.newOutputStream(part).use { out ->
                    val buffer = ByteArray(256 * 1024)
                    while (true) {
                        ensureActive()
                        val n = input.read(buffer)
                        if (n < 0) break
                        out.write(buffer, 0, n)
                        done += n
                        onProgress(total?.let { (done.toFloat() / it).coerceAtMost(1f) })
                    }
                }
            }
            if (done == 0L || (total != null && done != total)) {
                throw TranscriptionException("The speech model download was incomplete ($done bytes).")
            }
            Files.move(part, modelPath, StandardCopyOption.REPLACE_EXISTING)
            onProgress(1f)
            modelPath
        } catch (e: TranscriptionException) {
            throw e
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            throw TranscriptionException("The speech model could not be downloaded: ${e.message}", e)
        } finally {
            Files.deleteIfExists(part)
        }
    }

    companion object {
        const val URL_PROPERTY = "ipek.whisper.modelUrl"
        const val URL_ENV = "IPEK_WHISPER_MODEL_URL"
        private val downloadLock = Mutex()
    }
}
