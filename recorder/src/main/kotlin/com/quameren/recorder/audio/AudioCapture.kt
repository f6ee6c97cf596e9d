package com.quameren.recorder.audio

import java.nio.file.Path

/** Microphone capture into a WAV file. */
interface AudioCapture {
    /** Opens the input and starts writing [path]; false (with [error] set) when it cannot. */
    fun start(path: Path): Boolean

    /** Ends the capture and finishes the file. Calling it again returns the same result. */
    fun stop(): StopResult

    /** While paused, input is read and thrown away: the file does not grow. */
    fun pause()

    fun resume()

    /** Milliseconds of audio written so far. */
    val positionMs: Long

    /** Latest input level, 0..1. */
    val level: Float

    /** Why the capture failed or stopped early; null when fine. */
    val error: String?

    data class StopResult(val durationMs: Long, val error: String?)
}
