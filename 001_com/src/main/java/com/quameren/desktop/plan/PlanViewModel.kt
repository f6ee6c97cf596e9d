package com.quameren.desktop.plan

import com.quameren.recorder.AudioInfo
import com.quameren.recorder.AudioSegment
import com.quameren.recorder.Recording
import com.quameren.recorder.RecordingManifest
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.Recordings
import com.quameren.recorder.audio.AudioCapture
import java.io.File
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlanViewModel(private val scope: CoroutineScope) {

    /** Active audio capture, or null when nothing is being recorded. */
    private var active: ActiveRecording? = null

    /** True while startRecording is preparing a capture. */
    private var starting = false

    private val _level = MutableStateFlow(0f)
    val level: StateFlow<Float> = _level

    // ---- recording ----

    /**
     * Starts audio capture into a fresh recording directory, resets events.jsonl and writes the
     * initial manifest.
     */
    suspend fun startRecording(storage: PlanStorage) {
        if (active != null || starting) return // re-entry guard vs. double tap
        starting = true
        try {
            val startedAt = System.currentTimeMillis()
            val id = recordingIdFor(startedAt)
            val dir = withContext(Dispatchers.IO) { storage.recordingsDirectory(id) }

            val capture = PlatformAudio().create()
            val started = withContext(Dispatchers.IO) { capture.start(File(dir, "audio.wav").toPath()) }
            val manifest = RecordingManifest(id = id, startedAt = Instant.ofEpochMilli(startedAt).toString())

            withContext(Dispatchers.IO) {
                // Empties any events file already in the directory.
                File(dir, "events.jsonl").writeText("")
                Recordings.writeManifest(dir.toPath(), manifest)
            }

            val recording = ActiveRecording(dir, capture, manifest, startedAt, emptyList())
            active = recording

            if (started) {
                scope.launch { pollLevel { capture.level } }
            }
            scope.launch {
                // The watcher starts even when capture failed to start, so deleting the directory
                // always clears this recording.
                watchDirectory(dir, startedAt) {
                    // Only end the capture this watcher was started for.
                    if (active === recording) {
                        endRecording(recording)
                    }
                }
            }
        } finally {
            starting = false
        }
    }

    /** Stops the running capture, if any, and then the session. */
    suspend fun stopRecording(session: RecordingSession?): Recording? {
        val recording = active
        // Cleared before the IO work so the level poller and the directory watcher's identity
        // check see no active recording and do not finish it a second time.
        active = null
        return withContext(Dispatchers.IO) {
            recording?.let { finishCapture(it) }
            // The result comes from the session, not from finishing the capture, and is null when
            // no session is given.
            session?.stop()
        }
    }

    suspend fun recordingPath(storage: PlanStorage, id: String): Path =
        withContext(Dispatchers.IO) { storage.recordingsDirectory(id).toPath() }

    private fun endRecording(recording: ActiveRecording) {
        // Cleared here as well, so a later stopRecording finds nothing to finish.
        active = null
        scope.launch { finishCapture(recording) }
    }

    /**
     * Stops the audio capture, closes an unterminated last segment at the captured duration and
     * writes the final manifest. Returns the reloaded recording, or null if that failed.
     */
    private suspend fun finishCapture(recording: ActiveRecording): Recording? =
        withContext(Dispatchers.IO) {
            val result = recording.capture.stop()
            val segments = recording.segments.toMutableList()
            // Only the last segment can still be open; earlier ones are kept as they are, and an
            // empty list stays empty.
            segments.removeLastOrNull()?.let { last ->
                segments.add(if (last.wavEndMs == null) last.copy(wavEndMs = result.durationMs) else last)
            }
            // Wall-clock time since start, which can differ from the captured audio length stored
            // in AudioInfo.
            val durationMs = System.currentTimeMillis() - recording.startedAt
            // A failed write or reload gives null instead of throwing.
            runCatching {
                Recordings.writeManifest(
                    recording.dir.toPath(),
                    recording.manifest.copy(
                        endedAt = Instant.now().toString(),
                        durationMs = durationMs,
                        audio = AudioInfo(
                            segments = segments,
                            durationMs = result.durationMs,
                            error = result.error)))
                Recordings.load(recording.dir.toPath())
            }.getOrNull()
        }

    /** Publishes one level reading per second while a capture is running. */
    private suspend fun pollLevel(level: () -> Float) {
        // Polling ends within one second of active being cleared or replaced.
        val current = active ?: return
        while (active === current) {
            _level.value = level()
            delay(1000)
        }
    }

    /** Calls [onRemoved] once the recording directory no longer exists, while its recording is active. */
    private suspend fun watchDirectory(dir: File, startedAt: Long, onRemoved: suspend () -> Unit) {
        val current = active?.takeIf { it.startedAt == startedAt } ?: return
        // Removal is noticed up to one second late.
        while (dir.exists()) {
            if (active !== current) return
            delay(1000)
        }
        onRemoved()
    }

    data class ActiveRecording(
        val dir: File,
        val capture: AudioCapture,
        var manifest: RecordingManifest,
        val startedAt: Long,
        val segments: List<AudioSegment>)
}
