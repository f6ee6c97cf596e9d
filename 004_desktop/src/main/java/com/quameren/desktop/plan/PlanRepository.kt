package com.quameren.desktop.plan

import com.quameren.recorder.Recording
import com.quameren.recorder.audio.WhisperModelStore
import java.io.File

/**
 * Narration transcription for the plan screens: whisper.cpp from [whisperBinDir] (or the bundled
 * [whisperCliPath]) with its speech model cached in [cachedModelsDir].
 */
class PlanRepository(
    cachedModelsDir: File,
    whisperBinDir: File? = null,
    whisperCliPath: File? = null,
) {
    private val transcriber = RecordingTranscriber(
        dataDir = cachedModelsDir,
        binaryDir = whisperBinDir,
        bundledPath = whisperCliPath,
    )

    /** Installs the speech model on its own (the setup checklist's download). */
    internal val modelSetup = WhisperModelSetup(transcriber)

    fun isModelInstalled(): Boolean = transcriber.isModelInstalled()

    fun hasAudio(recording: Recording): Boolean = transcriber.hasUsableAudio(recording)

    fun supports(recording: Recording): Boolean = transcriber.hasUsableAudio(recording)

    /** Transcribes the narration into the recording folder; [ensureModel] asks before a download. */
    suspend fun transcribe(
        recording: Recording,
        ensureModel: suspend (WhisperModelStore.ModelSpec) -> Boolean,
        reportProgress: (stage: String, fraction: Float?) -> Unit,
    ) = transcriber.transcribe(recording, ensureModel, reportProgress)
}
