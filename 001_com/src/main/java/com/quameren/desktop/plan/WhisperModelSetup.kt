package com.quameren.desktop.plan

/**
 * Installs the whisper model through the transcriber's model store.
 */
internal class WhisperModelSetup(
    private val provider: RecordingTranscriber,
) : ProgressTask {
    @Volatile
    private var running = false

    override fun isReady(): Boolean = provider.isModelInstalled()

    override fun isRunning(): Boolean = running

    /**
     * Ensures the model is present, accepting every model spec and reporting
     * progress to [onProgress].
     */
    override suspend fun runWithProgress(onProgress: (Float?) -> Unit) {
        running = true
        try {
            // allowDownload always answers true, so this task never declines the download.
            provider.modelStore.ensure(
                allowDownload = { true },
                onProgress = onProgress,
            )
        } finally {
            running = false
        }
    }
}
