package com.quameren.recorder

import com.quameren.recorder.audio.AudioCapture
import java.io.BufferedWriter
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Why a session could not start; [reason]'s name goes to analytics. */
class RecorderStartException(
    val reason: Reason,
    message: String,
    cause: Throwable? = null,
) : Exception(message, cause) {
    enum class Reason { ALREADY_STARTED, OUTPUT_DIR, CAPTURE_FAILED }
}

/**
 * One recording: screen and input through [platform], voice through [audioCapture] (none when
 * null). It writes a recording folder: `manifest.json`, `events.jsonl`, `audio.wav` and `frames/`.
 */
class RecordingSession(
    private val platform: RecorderPlatform,
    private val audioCapture: AudioCapture? = null,
) {
    sealed interface SessionState {
        data object Idle : SessionState
        data class Recording(val stats: LiveStats) : SessionState
        data class Paused(val stats: LiveStats) : SessionState
        data object Stopping : SessionState
        data class Stopped(val recording: com.quameren.recorder.Recording) : SessionState
        data class Failed(val error: Throwable, val recording: com.quameren.recorder.Recording? = null) : SessionState
    }

    /** Live numbers for the recording indicator. */
    data class LiveStats(
        val healthy: Boolean = true,
        val events: Int = 0,
        val frames: Int = 0,
        val audioMs: Long = 0L,
        val warning: String? = null,
    )

    private val _state = MutableStateFlow<SessionState>(SessionState.Idle)
    val state: StateFlow<SessionState> = _state.asStateFlow()

    private val _liveEvents = MutableSharedFlow<RecorderEvent>(
        extraBufferCapacity = 64,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    /** Every event as it is recorded, plus [RecorderEvent.StopRequested]. */
    val liveEvents: SharedFlow<RecorderEvent> = _liveEvents.asSharedFlow()

    private val lock = Any()
    private var scope: CoroutineScope? = null
    private var outputDir: Path? = null
    private var manifest: RecordingManifest? = null
    private var writer: BufferedWriter? = null
    private var capture: RecorderPlatform.Capture? = null
    private var audioStarted = false
    private var audioError: String? = null
    private val segments = mutableListOf<AudioSegment>()
    private var startNanos = 0L
    private var paused = false
    private var eventCount = 0
    private var frameCount = 0
    private var writeError: String? = null

    /** Session time in milliseconds. */
    private fun now(): Long = (System.nanoTime() - startNanos) / 1_000_000

    /** Starts recording into [outputDir]; [metadata] becomes the manifest's labels. */
    suspend fun start(
        outputDir: Path,
        config: CaptureConfig = CaptureConfig(outputDir.fileName.toString(), outputDir.resolve(Recordings.FRAMES_DIR)),
        metadata: Map<String, String> = emptyMap(),
    ): Unit = withContext(Dispatchers.IO) {
        synchronized(lock) {
            if (_state.value != SessionState.Idle || this@RecordingSession.outputDir != null) {
                throw RecorderStartException(RecorderStartException.Reason.ALREADY_STARTED, "A recording is already running.")
            }
            this@RecordingSession.outputDir = outputDir
        }
        try {
            Files.createDirectories(outputDir)
            config.frameDir?.let { Files.createDirectories(it) }
            val manifest = RecordingManifest(
                id = outputDir.fileName.toString(),
                displayName = config.recordingName,
                startedAt = Instant.now().toString(),
                platform = platform.platformName,
                mode = "screen",
                labels = metadata,
            )
            Recordings.writeManifest(outputDir, manifest)
            this@RecordingSession.manifest = manifest
            writer = Files.newBufferedWriter(outputDir.resolve(Recordings.EVENTS_FILE))
        } catch (e: Exception) {
            this@RecordingSession.outputDir = null
            throw RecorderStartException(RecorderStartException.Reason.OUTPUT_DIR, "The recording folder could not be written: ${e.message}", e)
        }
        startNanos = System.nanoTime()
        paused = false
        segments.clear()
        eventCount = 0
        frameCount = 0
        audioError = null
        writeError = null
        audioCapture?.let { audio ->
            audioStarted = runCatching { audio.start(outputDir.resolve(Recordings.AUDIO_FILE)) }.getOrDefault(false)
            if (audioStarted) segments += AudioSegment(startedAtMs = 0L, startOffsetMs = 0L)
            else audioError = audio.error ?: "The microphone could not be opened."
        }
        try {
            capture = platform.startCapture(config, ::now, ::record)
        } catch (e: Exception) {
            if (audioStarted) runCatching { audioCapture?.stop() }
            runCatching { writer?.close() }
            writer = null
            this@RecordingSession.outputDir = null
            if (e is UnsupportedPlatformException) throw e
            throw RecorderStartException(RecorderStartException.Reason.CAPTURE_FAILED, "Screen capture could not start: ${e.message}", e)
        }
        _state.value = SessionState.Recording(stats())
        val sessionScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        scope = sessionScope
        sessionScope.launch {
            while (isActive) {
                delay(1_000)
                synchronized(lock) {
                    when (_state.value) {
                        is SessionState.Recording -> _state.value = SessionState.Recording(stats())
                        is SessionState.Paused -> _state.value = SessionState.Paused(stats())
                        else -> {}
                    }
                }
            }
        }
    }

    /** [start] with a [File] folder. */
    suspend fun start(
        outputDir: File,
        config: CaptureConfig = CaptureConfig(outputDir.name, outputDir.toPath().resolve(Recordings.FRAMES_DIR)),
        metadata: Map<String, String> = emptyMap(),
    ) = start(outputDir.toPath(), config, metadata)

    private fun stats() = LiveStats(
        healthy = audioError == null && writeError == null,
        events = eventCount,
        frames = frameCount,
        audioMs = if (audioStarted) audioCapture?.positionMs ?: 0L else 0L,
        warning = writeError ?: audioError,
    )

    /** Takes one event from the platform: written unless paused, and published live. */
    private fun record(event: RecorderEvent) {
        if (event is RecorderEvent.StopRequested) {
            _liveEvents.tryEmit(event)
            return
        }
        synchronized(lock) {
            if (paused || writer == null) return
            write(event)
            if (event is RecorderEvent.Frame) frameCount++ else eventCount++
        }
        _liveEvents.tryEmit(event)
    }

    private fun write(event: RecorderEvent) {
        val out = writer ?: return
        try {
            out.write(Recordings.encodeEvent(event))
            out.newLine()
            out.flush()
        } catch (e: Exception) {
            writeError = "Events could not be saved: ${e.message}"
        }
    }

    fun pause() {
        synchronized(lock) {
            val current = _state.value as? SessionState.Recording ?: return
            paused = true
            if (audioStarted) audioCapture?.let { audio ->
                audio.pause()
                closeOpenSegment(audio.positionMs)
            }
            capture?.pause()
            write(RecorderEvent.Pause(now()))
            _state.value = SessionState.Paused(current.stats.copy(audioMs = stats().audioMs))
        }
    }

    fun resume() {
        synchronized(lock) {
            if (_state.value !is SessionState.Paused) return
            val t = now()
            if (audioStarted) audioCapture?.let { audio ->
                segments += AudioSegment(startedAtMs = t, startOffsetMs = audio.positionMs)
                audio.resume()
            }
            write(RecorderEvent.Resume(t))
            paused = false
            capture?.resume()
            _state.value = SessionState.Recording(stats())
        }
    }

    private fun closeOpenSegment(positionMs: Long) {
        val last = segments.lastOrNull() ?: return
        if (last.endOffsetMs == null) segments[segments.lastIndex] = last.copy(endOffsetMs = positionMs)
    }

    /** Current microphone level, 0..1. */
    fun audioLevel(): Float = if (audioStarted && !paused) audioCapture?.level ?: 0f else 0f

    /**
     * Ends the recording, writes the final manifest and returns the loaded recording (null when
     * nothing was recording or the folder could not be read back).
     */
    suspend fun stop(): Recording? {
        synchronized(lock) {
            when (val current = _state.value) {
                is SessionState.Recording, is SessionState.Paused -> _state.value = SessionState.Stopping
                is SessionState.Stopped -> return current.recording
                else -> return null
            }
        }
        return withContext(Dispatchers.IO) {
            val dir = outputDir!!
            try {
                runCatching { capture?.close() }
                val durationMs = now()
                var audio: AudioInfo? = null
                if (audioStarted) {
                    val result = audioCapture!!.stop()
                    synchronized(lock) { closeOpenSegment(result.durationMs) }
                    audio = AudioInfo(
                        segments = segments.toList(),
                        durationMs = result.durationMs,
                        error = result.error ?: audioError,
                        file = Recordings.AUDIO_FILE,
                    )
                }
                synchronized(lock) {
                    writer?.close()
                    writer = null
                }
                Recordings.writeManifest(
                    dir,
                    manifest!!.copy(endedAt = Instant.now().toString(), durationMs = durationMs, audio = audio),
                )
                val recording = Recordings.load(dir)
                _state.value = SessionState.Stopped(recording)
                recording
            } catch (e: Exception) {
                val partial = runCatching { Recordings.load(dir) }.getOrNull()
                _state.value = SessionState.Failed(e, partial)
                partial
            } finally {
                synchronized(lock) {
                    runCatching { writer?.close() }
                    writer = null
                }
                scope?.cancel()
                scope = null
            }
        }
    }

    /**
     * Drops a running recording without finishing it: capture ends and the folder stays
     * unfinished (no end time) for recovery. Does nothing once stopping has begun.
     */
    fun abandon() {
        synchronized(lock) {
            val current = _state.value
            if (current !is SessionState.Recording && current !is SessionState.Paused) return
            paused = true
            runCatching { capture?.close() }
            if (audioStarted) runCatching { audioCapture?.stop() }
            runCatching { writer?.close() }
            writer = null
            outputDir = null
            _state.value = SessionState.Idle
        }
        scope?.cancel()
        scope = null
    }
}
