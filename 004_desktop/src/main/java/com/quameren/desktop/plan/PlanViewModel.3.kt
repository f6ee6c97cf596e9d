package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.recorder.CaptureConfig
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.RecorderStartException
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.UnsupportedPlatformException
import com.quameren.recorder.audio.AudioCapture
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlanViewModel(
    private val platformProvider: () -> RecorderPlatform,
    private val audioCaptureFactory: () -> AudioCapture,
    private val countdownSeconds: Int,
    private val analytics: AnalyticsTracker,
) : ViewModel() {

    private val state = MutableStateFlow(PlanState())
    /**
     * The buffer lets tryEmit return without suspending while up to 4 events wait for a slow
     * collector; beyond that, or with no collector, an event is dropped.
     */
    private val events = MutableSharedFlow<PlanEvent>(extraBufferCapacity = 4)
    private var activeRecording: RecordingSession? = null
    private var jobs: List<Job> = emptyList()
    private var captureJob: Job? = null
    private var activeProject: ProjectFolderStore? = null

    fun startRecording(reRecord: RecordingRequest? = null) {
        val status = state.value.status
        // Only Idle or Failed may start a recording, so a second call during Starting, countdown
        // or capture is ignored.
        if (status !is RecordingStatus.Idle && status !is RecordingStatus.Failed) {
            return
        }
        val folder = currentFolder()
        if (folder == null) {
            setMessage("Open a project before recording.")
            return
        }
        activeProject = folder
        // Without screen capture and outside a re-record, only the voice is recorded.
        val voiceOnly = !state.value.screenEnabled && reRecord == null
        // Starting is set before the coroutine launches, so a call arriving right after this one
        // already returns at the status check.
        state.update { it.copy(status = RecordingStatus.Starting, message = null) }
        captureJob = viewModelScope.launch {
            try {
                val platform = platformProvider()
                val checklist = loadSetupChecklist(platform)
                // Screen setup is required unless this is a voice-only recording.
                if (!checklist.isComplete(!voiceOnly)) {
                    trackFailure(recordingSource(voiceOnly, reRecord), "setup_incomplete")
                    setStatus(RecordingStatus.Idle)
                    setMessage("Complete the recording setup checklist before recording.")
                    return@launch
                }
                if (voiceOnly) {
                    startVoiceOnlyRecording(folder)
                } else {
                    beginRecording(platform, folder, reRecord)
                }
            } catch (error: CancellationException) {
                // Rethrown so a stopRecording cancel is not reported as a Failed status or a
                // failure event.
                throw error
            } catch (error: Exception) {
                setStatus(RecordingStatus.Failed(error.message ?: "Recording could not start."))
                trackFailure(recordingSource(voiceOnly, reRecord), errorText(error))
            }
        }
    }

    private suspend fun beginRecording(
        platform: RecorderPlatform,
        folder: ProjectFolderStore,
        reRecord: RecordingRequest?,
    ) {
        runCountdown(false)
        events.tryEmit(PlanEvent.MINIMIZE_APP)
        val name = formatRecordingName()
        // Folder creation does disk work, so it runs on the IO dispatcher.
        val recordingDir = withContext(Dispatchers.IO) {
            createRecordingFolder(folder, name)
        }
        val audio = audioCaptureFactory()
        val recorderSession = RecordingSession(platform = platform, audioCapture = audio)
        try {
            val config = CaptureConfig(recordingName = name, frameDir = recordingDir.resolve("frames"))
            val metadata = buildMap {
                reRecord?.let {
                    put("reRecordOf", it.sourceFile)
                    put("reRecordStep", it.stepTitle)
                }
            }
            recorderSession.start(outputDir = recordingDir, config = config, metadata = metadata)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            // The app was minimized before the start attempt, so it is restored on failure.
            events.tryEmit(PlanEvent.RESTORE_APP)
            state.update {
                it.copy(status = RecordingStatus.Failed(error.message ?: "Recording could not start."))
            }
            trackFailure(recordingSource(false, reRecord), errorText(error))
            // Returning here leaves activeRecording unset and starts no monitoring jobs.
            return
        }
        activeRecording = recorderSession
        analytics.track(
            AnalyticsEvent.PLAN_RECORDING_STARTED,
            mapOf(AnalyticsKey.SOURCE.pair(recordingSource(false, reRecord))),
        )
        launchRecordingJobs(recorderSession, name, reRecord)
    }

    private fun recordingSource(voiceOnly: Boolean, reRecord: RecordingRequest?): String = when {
        voiceOnly -> "voice_only"
        reRecord != null -> "re_record"
        else -> "record_button"
    }

    private fun errorText(error: Throwable): String = when (error) {
        is RecorderStartException -> error.reason.name.lowercase(Locale.ROOT)
        is UnsupportedPlatformException -> "unsupported_platform"
        is IOException -> "io"
        else -> "other"
    }

    private fun trackFailure(source: String, reason: String) {
        analytics.track(
            AnalyticsEvent.PLAN_RECORDING_FAILED,
            mapOf(AnalyticsKey.SOURCE.pair(source), AnalyticsKey.REASON.pair(reason)),
        )
    }

    private suspend fun runCountdown(voiceOnly: Boolean) {
        // With countdownSeconds = 3 this shows 3, 2, 1 for one second each; zero or less skips the
        // countdown.
        for (secondsRemaining in countdownSeconds downTo 1) {
            setStatus(RecordingStatus.Countdown(secondsRemaining, voiceOnly))
            delay(1_000)
        }
    }

    fun stopRecording() {
        // Cancelling captureJob stops a countdown or start still in progress.
        captureJob?.cancel()
        setStatus(RecordingStatus.Idle)
    }

    private fun launchRecordingJobs(
        session: RecordingSession,
        recordingName: String,
        reRecord: RecordingRequest?,
    ) {
        // monitorRecording and monitorLimits share this start time.
        val startedAt = System.currentTimeMillis()
        // Jobs from an earlier session are cancelled before being replaced.
        jobs.forEach { it.cancel() }
        jobs = listOf(
            viewModelScope.launch { monitorRecording(session, reRecord, recordingName, startedAt) },
            viewModelScope.launch { monitorRecordingState(session) },
            viewModelScope.launch { pollMeterLevel { session.audioLevel() } },
            viewModelScope.launch {
                // With no active project the file is null.
                monitorLimits(activeProject?.recordingFile(recordingName), startedAt) {
                    finishRecording(session)
                }
            },
        )
    }
}
