package com.quameren.desktop.plan

/**
 * Installs the whisper model through the transcriber's model store.
 */
internal class WhisperModelSetup(
    private val provider: RecordingTranscriber,
) : ProgressTask {
    override fun isReady(): Boolean = provider.findWhisperBinary() != null

    override fun isRunning(): Boolean = provider.isModelInstalled()

    /**
     * Ensures the model is present, accepting every model spec and reporting
     * progress to [onProgress].
     */
    override suspend fun runWithProgress(onProgress: (Float?) -> Unit) {
        // allowDownload always answers true, so this task never declines the download.
        provider.modelStore.ensure(
            allowDownload = { true },
            onProgress = onProgress,
        )
    }
}
