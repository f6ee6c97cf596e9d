package com.quameren.recorder.audio

import java.nio.file.Path

/**
 * The whisper.cpp program shipped with the app: [bundledPath] when given, else [whisperDir]
 * itself when it is the program, else a `whisper-cli`, `whisper` or `main` inside it.
 */
class BundledWhisperCpp(
    private val whisperDir: Path,
    private val bundledPath: Path? = null,
) {
    fun binary(): Path? =
        bundledPath?.let { WhisperCppTranscriber.executableIn(it) } ?: WhisperCppTranscriber.executableIn(whisperDir)
}
