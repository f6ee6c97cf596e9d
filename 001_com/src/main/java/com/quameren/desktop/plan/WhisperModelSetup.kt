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
        // shouldContinue always answers true, so this task never asks the store to stop the
        // install early.
        provider.modelStore.ensure(
            shouldContinue = { true },
            onProgress = onProgress,
        )
    }
}
