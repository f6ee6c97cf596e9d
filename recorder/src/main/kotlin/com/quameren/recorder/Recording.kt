package com.quameren.recorder

import com.quameren.recorder.audio.Transcript
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer

/** `manifest.json` of a recording folder. */
@Serializable
data class RecordingManifest(
    /** The folder name; filled in on load when a writer left it blank. */
    val id: String = "",
    val displayName: String? = null,
    /** ISO-8601 instant. */
    val startedAt: String,
    /** Null while the recording runs or when it was cut off. */
    val endedAt: String? = null,
    val durationMs: Long? = null,
    /** OS name of the recorder platform, or "voice" for a voice-only recording. */
    val platform: String? = null,
    /** "screen" or "voice". */
    val mode: String? = null,
    /** Free labels from the starter, e.g. `reRecordOf`. */
    val labels: Map<String, String> = emptyMap(),
    /** Set when the recording was cut off and recovered. */
    val incomplete: Boolean = false,
    val audio: AudioInfo? = null,
    val transcription: TranscriptionInfo? = null,
) {
    val recordingId: String get() = id
}

/** The narration audio of a recording. */
@Serializable
data class AudioInfo(
    val segments: List<AudioSegment> = emptyList(),
    /** Length of the WAV in milliseconds. */
    val durationMs: Long? = null,
    /** Why the audio is missing or cut short; null when it is fine. */
    val error: String? = null,
    /** File name in the recording folder. */
    val file: String = "audio.wav",
) {
    /**
     * Maps a time in the WAV to session time. The WAV holds only the unpaused spans, so time
     * [ms] falls in the last segment that starts at or before it and is shifted by that
     * segment's start in the session.
     */
    fun wavMsToSessionT(ms: Long): Long {
        val segment = segments.sortedBy { it.startOffsetMs }.lastOrNull { it.startOffsetMs <= ms }
            ?: segments.minByOrNull { it.startOffsetMs }
            ?: return ms
        return (segment.startedAtMs + (ms - segment.startOffsetMs)).coerceAtLeast(0L)
    }
}

/** One unpaused span of audio: it began at session time [startedAtMs] and WAV time [startOffsetMs]. */
@Serializable
data class AudioSegment(
    val startedAtMs: Long = 0L,
    val startOffsetMs: Long = 0L,
    /** WAV time where the span ends; null while it is open. */
    val endOffsetMs: Long? = null,
)

@Serializable
data class TranscriptionInfo(
    val engine: String,
    val model: String,
    val language: String? = null,
    val elapsedMs: Long? = null,
)

/** A recording folder as loaded by [Recordings.load]. */
data class Recording(
    val dir: Path,
    val manifest: RecordingManifest,
    val events: List<RecorderEvent>,
    val transcript: Transcript?,
) {
    /** No end was written: the recording was cut off (or still runs). */
    val isIncomplete: Boolean get() = manifest.endedAt == null || manifest.incomplete

    val durationMs: Long get() = manifest.durationMs ?: events.maxOfOrNull { it.t } ?: 0L

    /** Whether the audio file holds samples, whatever the manifest says. */
    fun hasAudioOnDisk(): Boolean {
        val file = dir.resolve(manifest.audio?.file ?: Recordings.AUDIO_FILE)
        return Files.isRegularFile(file) && Files.size(file) > 44
    }
}

/** Reads and writes recording folders. */
object Recordings {
    const val MANIFEST_FILE = "manifest.json"
    const val EVENTS_FILE = "events.jsonl"
    const val AUDIO_FILE = "audio.wav"
    const val TRANSCRIPT_FILE = "transcript.json"
    const val FRAMES_DIR = "frames"

    internal val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        explicitNulls = false
    }
    private val prettyJson = Json(json) { prettyPrint = true }
    private val eventSerializer = serializer<RecorderEvent>()

    /** Loads [dir]; throws when it has no readable manifest. Unreadable event lines are skipped. */
    fun load(dir: Path): Recording {
        var manifest = json.decodeFromString<RecordingManifest>(Files.readString(dir.resolve(MANIFEST_FILE)))
        if (manifest.id.isBlank()) manifest = manifest.copy(id = dir.fileName.toString())
        if (manifest.platform == null && manifest.mode == "voice") manifest = manifest.copy(platform = "voice")
        val eventsFile = dir.resolve(EVENTS_FILE)
        val events = if (Files.isRegularFile(eventsFile)) {
            Files.readAllLines(eventsFile).mapNotNull { line ->
                line.takeIf { it.isNotBlank() }?.let { runCatching { decodeEvent(it) }.getOrNull() }
            }
        } else emptyList()
        val transcriptFile = dir.resolve(TRANSCRIPT_FILE)
        val transcript = if (Files.isRegularFile(transcriptFile)) {
            runCatching { json.decodeFromString<Transcript>(Files.readString(transcriptFile)) }.getOrNull()
        } else null
        return Recording(dir, manifest, events.sortedBy { it.t }, transcript)
    }

    fun writeManifest(dir: Path, manifest: RecordingManifest) =
        writeAtomically(dir.resolve(MANIFEST_FILE), prettyJson.encodeToString(RecordingManifest.serializer(), manifest))

    fun writeTranscript(dir: Path, transcript: Transcript) =
        writeAtomically(dir.resolve(TRANSCRIPT_FILE), prettyJson.encodeToString(Transcript.serializer(), transcript))

    internal fun encodeEvent(event: RecorderEvent): String = json.encodeToString(eventSerializer, event)

    internal fun decodeEvent(line: String): RecorderEvent = json.decodeFromString(eventSerializer, line)

    private fun writeAtomically(target: Path, text: String) {
        Files.createDirectories(target.parent)
        val tmp = target.resolveSibling(target.fileName.toString() + ".tmp")
        Files.writeString(tmp, text)
        try {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (_: java.nio.file.AtomicMoveNotSupportedException) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
