/*
 * Transcribes a recording's narration WAV with whisper.cpp and saves the result into the
 * recording's directory. The query methods locate the binary and check the model or the audio
 * without running anything. transcribe holds a striped mutex and reloads the recording from disk.
 * It finds a binary, ensures a model, runs a Transcriber from the factory, and moves segment times
 * from WAV offsets to session time. It then writes the transcript and records the run in the
 * manifest.
 */
package com.quameren.desktop.plan

import com.quameren.recorder.AudioInfo
import com.quameren.recorder.AudioSegment
import com.quameren.recorder.Recording
import com.quameren.recorder.Recordings
import com.quameren.recorder.TranscriptionInfo
import com.quameren.recorder.audio.BundledWhisperCpp
import com.quameren.recorder.audio.JavaSoundAudioCapture
import com.quameren.recorder.audio.Transcriber
import com.quameren.recorder.audio.Transcript
import com.quameren.recorder.audio.TranscriptionException
import com.quameren.recorder.audio.WhisperCppTranscriber
import com.quameren.recorder.audio.WhisperModelStore
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * whisperDir defaults to a path two levels above dataDir and is normalized before
 * BundledWhisperCpp gets it; transcriberFactory builds one Transcriber per call from the binary
 * and model paths.
 */
class RecordingTranscriber(
    private val dataDir: File,
    private val binaryDir: File? = null,
    whisperDir: File = File(dataDir, "../../bin/whisper"),
    bundledPath: File? = null,
    private val bundledWhisper: BundledWhisperCpp = BundledWhisperCpp(
        whisperDir.toPath().normalize(),
        bundledPath = bundledPath?.toPath(),
    ),
    private val transcriberFactory: (java.nio.file.Path, java.nio.file.Path) -> Transcriber = { binary, model ->
        WhisperCppTranscriber(binary, model)
    },
) {
    val modelStore = WhisperModelStore(dataDir.toPath())

    fun findWhisperBinary(): File? = WhisperCppTranscriber.findBinary(
        explicitDir = binaryDir?.toPath(),
        bundledWhisper = bundledWhisper.binary(),
    )?.toFile()

    fun isModelInstalled(): Boolean = modelStore.isInstalled()

    // Audio counts as usable if the manifest lists it, or if the recording is incomplete and
    // audio.wav is longer than a bare header; a missing file has length 0 and fails.
    fun hasUsableAudio(recording: Recording): Boolean =
        recording.manifest.audio != null ||
            (recording.isIncomplete && File(recording.dir.toFile(), "audio.wav").length() > WAV_HEADER_BYTES)

    suspend fun transcribe(
        recording: Recording,
        allowDownload: suspend (WhisperModelStore.ModelSpec) -> Boolean,
        onProgress: (stage: String, fraction: Float?) -> Unit,
    ): Transcript? {
        // floorMod keeps the index in 0 to 31 even for a negative hash, e.g. -5 gives 27;
        // different directories may share a stripe and then just wait on each other.
        val lock = locks[Math.floorMod(recording.dir.toString().hashCode(), locks.size)]
        return lock.withLock {
            withContext(Dispatchers.IO) {
                // Reloading inside the lock lets a later call return the transcript an earlier
                // holder already wrote.
                val current = Recordings.load(recording.dir)
                current.transcript?.let { return@withContext it }
                val file = File(current.dir.toFile(), "audio.wav")
                val audio = current.manifest.audio ?: when {
                    // An incomplete recording whose manifest has no audio still gets AudioInfo
                    // with one AudioSegment(0, 0) if audio.wav exists.
                    current.isIncomplete && file.isFile -> AudioInfo(
                        segments = listOf(AudioSegment(0, 0)),
                    )
                    else -> return@withContext null
                }
                val source = File(current.dir.toFile(), audio.file)
                // The header is repaired only for incomplete recordings, and before the size check
                // below.
                if (current.isIncomplete) {
                    JavaSoundAudioCapture.repairWavHeader(source.toPath())
                }
                // Missing or header-only audio yields null.
                if (!source.isFile || source.length() <= WAV_HEADER_BYTES) return@withContext null
                // A missing binary throws instead of returning null.
                val binary = findWhisperBinary()
                    ?: throw TranscriptionException(
                        "whisper.cpp is missing from this installation. Reinstall Example Recorder to transcribe narration.",
                    )
                val model = modelStore.ensure(allowDownload = allowDownload) { fraction ->
                    onProgress("Downloading speech model", fraction)
                }
                // Timing starts after the model is ensured, so elapsedMs leaves out download time.
                val started = System.currentTimeMillis()
                val session = transcriberFactory(binary.toPath(), model)
                val transcript = session.transcribe(source.toPath(), null) { fraction ->
                    onProgress("Transcribing narration", fraction)
                }
                // whisper.cpp emits times relative to the WAV; remap them to session time.
                val remappedSegments = transcript.segments.map { s ->
                    val a = audio.wavMsToSessionT(s.startMs)
                    val b = audio.wavMsToSessionT(s.endMs)
                    s.copy(startMs = a, endMs = b)
                }
                val remapped = transcript.copy(segments = remappedSegments)
                // The transcript is written before the manifest entry that describes it.
                Recordings.writeTranscript(current.dir, remapped)
                Recordings.writeManifest(
                    current.dir,
                    current.manifest.copy(
                        transcription = TranscriptionInfo(
                            engine = "whisper.cpp",
                            model = model.fileName.toString(),
                            language = remapped.language,
                            elapsedMs = System.currentTimeMillis() - started,
                        ),
                    ),
                )
                remapped
            }
        }
    }

    private companion object {
        const val STRIPE_COUNT = 32
        /**
         * 44 bytes is the size of a canonical PCM WAV header.
         */
        const val WAV_HEADER_BYTES = 44L

        // Striped locks shared by all instances, keyed by the recording directory.
        val locks = Array(STRIPE_COUNT) { Mutex() }
    }
}
