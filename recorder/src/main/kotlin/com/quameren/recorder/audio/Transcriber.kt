package com.quameren.recorder.audio

import java.nio.file.Path
import kotlinx.serialization.Serializable

/** Speech to text for a WAV file. */
interface Transcriber {
    /**
     * Transcribes [wav]; times in the result are WAV times. [language] null detects it.
     * [onProgress] gets 0..1.
     */
    suspend fun transcribe(wav: Path, language: String? = null, onProgress: (Float) -> Unit = {}): Transcript
}

/** What was said, with times in milliseconds. */
@Serializable
data class Transcript(
    val segments: List<Segment>,
    val language: String? = null,
) {
    @Serializable
    data class Segment(val startMs: Long, val endMs: Long, val text: String)
}

/** Transcription could not run: whisper.cpp or the model is missing, or it failed. */
class TranscriptionException(message: String, cause: Throwable? = null) : Exception(message, cause)
