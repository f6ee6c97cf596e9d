package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.recorder.AudioSegment
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.Recording
import com.quameren.recorder.RecordingManifest
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.audio.AudioCapture
import io.github.oshai.kotlinlogging.KLogger
import java.io.File
import java.time.Instant
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives live voice recording for the plan.
 */
class PlanViewModel(
    private val current: SettingsRepository?,
    private val analytics: AnalyticsTracker,
    /** Creates the [RecorderPlatform]. */
    private val platformProvider: () -> RecorderPlatform,
    private val audioCaptureFactory: () -> AudioCapture?,
    /** Maximum length (ms) of a take before it stops on its own. */
    private val delayMillis: Long = MAX_RECORDING_DURATION_MS,
    /** Free space (bytes) below which recording stops before the disk fills. */
    private val minFreeBytes: Long = MIN_FREE_BYTES,
    private val checkIntervalMs: Long = DISK_LIMIT_CHECK_INTERVAL_MS,
    private val logger: KLogger = IpekLog.logger("PlanViewModel"),
) : ViewModel() {
    
    /** Pending title resolution; cancelled by [cancel]. */
    private var pendingTitle: Deferred<String>? = null
    private val state = MutableStateFlow(PlanState())
    private var session: RecordingSession? = null

    /** Background job tied to the current recording session; cancelled by [stopAndWait]. */
    private var captureJob: Job? = null

    /**
     * The voice take currently recording via [AudioCapture]. `null` when no
     * recording is in progress.
     */
    private var activeRecording: ActiveRecording? = null

    /**
     * Marked volatile so the write in cancel is seen by reads on other threads.
     */
    @Volatile
    private var cancelled = false

    /**
     * Every [checkIntervalMs], checks free disk space under [base] and the take's
     * length; once free space drops below [minFreeBytes] or the take has run for
     * [delayMillis], shows a message and calls [onLimitReached].
     */
    private suspend fun monitorLimits(base: File, startedAt: Long, onLimitReached: suspend () -> Unit) {
        while (coroutineContext.isActive) {
            // Waiting comes first, so the first check happens one interval after start.
            delay(checkIntervalMs)
            val freeBytes = withContext(Dispatchers.IO) { probeDiskSpace(base) }
            val limitMessage = when {
                // A null probe result skips the disk check and only the duration limit applies;
                // the disk limit wins when both hold.
                freeBytes != null && freeBytes < minFreeBytes ->
                    "Recording stopped: the disk is almost full (less than " +
                        "${minFreeBytes / 1_000_000_000} GB free). Free up space to record again."

                System.currentTimeMillis() - startedAt >= delayMillis ->
                    "Recording stopped after ${delayMillis / 60_000} minutes. " +
                        "Start a new recording to continue."

                else -> null
            }
            if (limitMessage != null) {
                logger.info { "Recording stopped by a limit: $limitMessage" }
                setMessage(limitMessage)
                onLimitReached()
                // Returns after the first limit, so onLimitReached runs at most once per call.
                return
            }
        }
    }

    /**
     * Polls the live level from [levelProvider] into [PlanState.meterLevel]
     * every 100 ms until cancelled, then resets the meter to 0.
     */
    private suspend fun pollMeterLevel(levelProvider: () -> Float) {
        try {
            while (true) {
                state.update { it.copy(meterLevel = levelProvider()) }
                delay(100L)
            }
        } finally {
            // Runs on cancellation too, so the meter never stays frozen at the last level.
            state.update { it.copy(meterLevel = 0f) }
        }
    }

    /** Pauses the active voice take, or else the recording session. */
    fun pauseRecording() {
        // A voice take takes precedence over the session.
        val recording = activeRecording
        if (recording != null) {
            setPaused(recording, true)
        } else {
            session?.pause()
        }
    }

    /** Companion to [pauseRecording]. */
    fun resumeRecording() {
        val recording = activeRecording
        if (recording != null) {
            setPaused(recording, false)
        } else {
            session?.resume()
        }
    }

    /**
     * Finalizes the active take in the background (fire-and-forget for the
     * UI).
     */
    fun stopRecording() {
        val recording = activeRecording
        if (recording != null) {
            finishRecording(recording)
            return
        }
        val recordingSession = session ?: return
        viewModelScope.launch { stopSessionAsync(recordingSession) }
    }

    /** Whether a live take is currently capturing (running or paused). */
    val isCapturing: Boolean
        get() = when (state.value.status) {
            is RecordingStatus.Paused, is RecordingStatus.Recording -> true
            else -> false
        }

    /**
     * Stops any in-progress recording, waiting up to [timeoutMs] for it to
     * wind down, then releases it.
     */
    fun stopAndWait(timeoutMs: Long = 4000L) {
        // Cancelled first, so no new capture work starts while this thread blocks below.
        captureJob?.cancel()
        val session = session
        val activeRecording = activeRecording
        if (session == null && activeRecording == null) return
        // Cleared before blocking, so a stop or pause arriving meanwhile does not act on this
        // take.
        this.activeRecording = null
        runBlocking {
            withTimeoutOrNull(timeoutMs) {
                if (activeRecording != null) {
                    // The capture pump is joined so buffered audio is drained; transcription is
                    // simply cancelled.
                    activeRecording.captureJob?.join()
                    activeRecording.transcribeJob?.cancel()
                }
                if (session != null) session.stop()
            } ?: logger.warn { "stopAndWait timed out after ${timeoutMs}ms; finishing cleanup" }
        }
        // Runs whether or not the timeout hit, so the session is always abandoned and the field
        // cleared.
        release()
    }

    /**
     * Stops the current voice take, if any. Unlike [stopAndWait], this lets the
     * wind-down and save path continue in the background.
     */
    fun stopActiveRecording(): Boolean {
        val recording = activeRecording ?: return false
        finishRecording(recording)
        return true
    }

    fun release() {
        session?.abandon()
        session = null
        activeRecording?.capture?.stop()
        activeRecording = null
    }

    private suspend fun startRecording(base: ProjectFolderStore) {
        prepareForRecording(true)
        val displayName = formatRecordingName()
        val folder = withContext(Dispatchers.IO) { prepareFolder(base, displayName) }

        // A voice take records through AudioCapture (microphone PCM); every
        // pause splits it into a new section.
        val capture = audioCaptureFactory()
        // start is called only when the factory returned a capture; a null capture or a failed
        // start both end in Idle with the microphone hint.
        if (capture == null || !withContext(Dispatchers.IO) { capture.start(folder.captureFile()) }) {
            setStatus(
                RecordingStatus.Idle(
                    "The microphone is not available. " + permissionHint(state.value.permissions.microphone),
                ),
            )
            // Remove the folder created above.
            folder.deleteRecursively()
            trackStartFailure("voice_only", "microphone_unavailable")
            return
        }

        val startedAt = System.currentTimeMillis()
        val manifest = RecordingManifest(
            displayName = displayName,
            startedAt = Instant.ofEpochMilli(startedAt).toString(),
            mode = "voice",
        )
        // The manifest is written before the take is published to activeRecording, so pause and
        // stop calls only ever see a take whose folder already holds its manifest.
        withContext(Dispatchers.IO) { writeManifest(folder, manifest) }
        val activeRecording = ActiveRecording(
            displayName = displayName,
            folder = folder,
            capture = capture,
            manifest = manifest,
            startedAt = startedAt,
            segments = mutableListOf(AudioSegment(startedAtMs = 0L, startOffsetMs = 0L)),
        )
        this.activeRecording = activeRecording
        activeRecording.captureJob = viewModelScope.launch { pumpCapture(capture) }
        activeRecording.transcribeJob = viewModelScope.launch { transcribeSegments(folder, startedAt, activeRecording) }
        setStatus(
            RecordingStatus.Recording(
                displayName = displayName,
                startedAt = startedAt,
                paused = false,
                stats = RecordingSession.LiveStats(healthy = true),
                request = null,
                voice = true,
            ),
        )
        analytics.track(
            AnalyticsEvent.PLAN_RECORDING_STARTED,
            mapOf(AnalyticsKey.SOURCE to recordingSource(voice = true, request = null)),
        )

    }

    /**
     * Toggles pause on a voice take: closes or opens the active section's
     * range so the sections skip the paused time.
     */
    private fun setPaused(recording: ActiveRecording, paused: Boolean) {
        // Only a Recording status whose paused flag differs goes on, so a repeated pause or resume
        // adds no section and no paused time.
        val status = state.value.status as? RecordingStatus.Recording ?: return
        if (status.paused == paused) return
        if (paused) {
            // Capture is paused before positionMs is read, so the closed section ends where audio
            // stopped.
            recording.capture.pause()
            // Close the open section at the current capture position.
            recording.segments.removeLastOrNull()?.let { open ->
                recording.segments += open.copy(
                    endOffsetMs = recording.capture.positionMs,
                )
            }
        } else {
            recording.capture.resume()
            // startedAtMs is wall time since the take began, startOffsetMs is the position in the
            // captured audio. Started at 10_000, resumed at 25_000 with 8_000 ms captured gives
            // 15_000 and 8_000.
            recording.segments += AudioSegment(
                startedAtMs = System.currentTimeMillis() - recording.startedAt,
                startOffsetMs = recording.capture.positionMs,
            )
        }
        val now = System.currentTimeMillis()
        setStatus(
            if (paused) {
                status.copy(
                    paused = true,
                    pausedAtEpochMs = now,
                )
            } else {
                // With no pause time recorded, now is used and nothing is added. Paused at 40_000
                // and resumed at 46_000 adds 6_000 ms.
                val pausedAt = status.pausedAtEpochMs ?: now
                status.copy(
                    paused = false,
                    pausedAtEpochMs = null,
                    pausedAccumulatedMs = status.pausedAccumulatedMs + (now - pausedAt),
                )
            },
        )
    }

    /**
     * Finalizes a take: flips the status to [RecordingStatus.Stopped] right away,
     * then stops capture, builds the recording and saves it in the background.
     */
    private fun finishRecording(recording: ActiveRecording) {
        // Cleared before the launch, so a second stop call finds no take and cannot finalize this
        // one twice.
        activeRecording = null
        setStatus(RecordingStatus.Stopped)
        viewModelScope.launch {
            val recorded = stopCapture(recording)
            saveRecording(
                recorded,
                request = null,
                error = if (recorded == null) "The voice recording could not be saved." else null,
                showCompletionCeremony = false,
            )
        }
    }

    private suspend fun stopCapture(recording: ActiveRecording): Recording? {
        // Cancellation is only requested here, not awaited, before finalizeCapture runs on IO.
        recording.captureJob?.cancel()
        recording.transcribeJob?.cancel()
        return withContext(Dispatchers.IO) { finalizeCapture(recording) }
    }

    /** Marks the view model cancelled and cancels any pending title resolution. */
    fun cancel() {
        cancelled = true
        pendingTitle?.cancel()
    }
}
