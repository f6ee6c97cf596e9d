package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.Recording
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.audio.AudioCapture
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

public class PlanViewModel(
  private val projectStore: ProjectRepository = DesktopProjectRepository(),
  private val recordingSupport: PlanRepository = DesktopPlanRepository(),
  private val settingsRepository: SettingsRepository? = null,
  private val analytics: AnalyticsTracker = AnalyticsTracker.None,
  private val platformProvider: () -> RecorderPlatform = { RecorderPlatform.global },
  private val audioCaptureFactory: () -> AudioCapture = { providePlatformAudioCapture() },
) : ViewModel() {
  private val logger = io.github.oshai.kotlinlogging.KotlinLogging.logger {}
  private val _state = MutableStateFlow(PlanState())
  // tryEmit never suspends; up to eight events can wait for a slow collector before further emits
  // fail.
  private val _events: MutableSharedFlow<PlanEvent> = MutableSharedFlow(
    extraBufferCapacity = 8,
  )

  private var session: RecordingSession? = null

  private var jobs: List<Job> = emptyList()

  private var currentRecordingId: String? = null

  /** Set when the user skipped the in-flight narration transcription. */
  @Volatile
  private var transcriptionCancelled: Boolean = false

  /**
   * Transcribes the recording's voice narration. Returns a message for the user,
   * or null when there is nothing to report.
   */
  private suspend fun transcribeNarration(recording: Recording): String? {
    if (recording.transcript != null) {
      return null
    }
    // Computed once, so every outcome reports the same duration bucket.
    val transcriptBucket = AnalyticsBuckets.bucket(recording.durationMs)
    if (!recordingSupport.hasAudio(recording)) {
      trackTranscriptionCompleted(
        durationBucket = transcriptBucket,
        result = "no_audio",
      )
      return "No microphone audio in this recording."
    }

    // Reset before each run so an earlier skip is not reported as "skipped" for this one.
    transcriptionCancelled = false
    val projectId = recording.manifest.recordingId
    setStatus(RecordingStatus.Failed(projectId, "Transcribing what you said", null))
    downloadModel { progress ->
      reportModelDownload(projectId, progress)
    }

    val isSilent = run {
      // Falls back to "audio.wav" when the manifest names no audio file.
      val audioFile = File(recording.dir.toFile(), recording.manifest.audio?.file ?: "audio.wav")
      // Incomplete recordings are never treated as silent. The level check reads the file, so it
      // runs on the IO dispatcher.
      !recording.isIncomplete && withContext(Dispatchers.IO) { measureLevel(audioFile) } < 30
    }

    if (isSilent) {
      setStatus(RecordingStatus.RecordingsEmptyState)
      trackTranscriptionCompleted(
        durationBucket = transcriptBucket,
        result = "silent",
      )
      return "The narration is silent. ${permissionHint(_state.value.permissions.microphone)}"
    }

    // Stays null when the model step never ran, becomes false when the model was declined, and
    // becomes true when a download happened.
    var speechDownload: Boolean? = null
    return try {
      recordingSupport.transcribe(
        recording,
        ensureModel = { model ->
          val downloaded = ensureModel(model)
          speechDownload = downloaded
          if (downloaded) {
            trackEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_STARTED, "transcription")
          }
          downloaded
        },
        reportProgress = { stage, fraction ->
          reportProgress(projectId, stage, fraction)
        },
      )
      if (speechDownload == true) {
        trackEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_COMPLETED, "transcription")
      }
      trackTranscriptionCompleted(
        durationBucket = transcriptBucket,
        result = "ok",
      )
      null
    } catch (cancellation: CancellationException) {
      if (speechDownload == true) {
        trackEvent(
          if (checkMicrophone()) {
            AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_COMPLETED
          } else {
            AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_CANCELLED
          },
          "transcription",
        )
      }
      trackTranscriptionCompleted(
        durationBucket = transcriptBucket,
        result = if (transcriptionCancelled) "skipped" else "interrupted",
      )
      // Rethrown so the caller's cancellation still takes effect after it has been reported.
      throw cancellation
    } catch (error: Exception) {
      logger.warn(error) { "Narration transcription failed for $projectId" }
      if (speechDownload == true) {
        trackEvent(
          if (checkMicrophone()) {
            AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_COMPLETED
          } else {
            AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_FAILED
          },
          "transcription",
        )
      }
      trackTranscriptionCompleted(
        durationBucket = transcriptBucket,
        result = if (speechDownload == false) "model_declined" else "failed",
      )
      "Narration was not transcribed: ${error.message}"
    } finally {
      // Runs on every exit, cancellation included, so the transcribing status never stays on
      // screen.
      setStatus(RecordingStatus.RecordingsEmptyState)
    }
  }

  /**
   * Persists a [recording], transcribes its voice narration, and opens it when the
   * project it was taken in is the current one. Completion is per recording, so a
   * recording that was already handled is passed over.
   */
  private fun saveRecording(
    recording: Recording?,
    request: RecordingRequest?,
    message: String?,
    restoreAfterSave: Boolean = true,
  ) {
    session = null
    jobs.forEach(Job::cancel)
    if (restoreAfterSave) {
      _events.tryEmit(PlanEvent.RESTORE_APP)
    }
    if (recording == null) {
      setStatus(RecordingStatus.RecordingsIdleState(message ?: "Recording failed."))
      return
    }
    val projectId = recording.manifest.recordingId
    // Completion can arrive more than once for the same recording; only the first one saves it and
    // opens it.
    if (currentRecordingId == projectId) {
      return
    }
    currentRecordingId = projectId
    analytics.track(
      AnalyticsEvent.PLAN_RECORDING_STOPPED,
      mapOf(
        AnalyticsKey.DURATION_BUCKET.withValue(AnalyticsBuckets.bucket(recording.durationMs)),
        AnalyticsKey.RESULT.withValue(if (message == null) "ok" else "incomplete"),
      ),
    )
    viewModelScope.launch {
      // Transcription runs in its own child job so it can be cancelled on its own (a skip) without
      // ending the save that follows.
      val transcription = async { transcribeNarration(recording) }
      setTranscriptionJob(transcription)
      val narrationDetail = try {
        transcription.await()
      } catch (error: CancellationException) {
        // A cancelled child with this coroutine still active means only the transcription was
        // skipped, so saving continues with a note; if this coroutine itself was cancelled, the
        // cancellation is passed on.
        if (!isActive) {
          throw error
        }
        "Not transcribed yet: you skipped it. Choose Transcribe to turn what you said into text."
      } finally {
        setTranscriptionJob(null)
      }
      // With neither folder available, the recording is not linked or opened.
      val targetStore = projectDir ?: currentFolder ?: return@launch
      val sidecarStore = PlanStore(targetStore)
      // A recording made for a review step is linked into that step and opened through its review.
      val linkedRecordingId = if (request != null && sidecarStore.hasReview(request.reviewId)) {
        // The step's text is set to the new recording id, and then that recording's review is
        // labelled with its step.
        sidecarStore.saveReview(
          sidecarStore.getReview(request.reviewId)
            .with(request.stepNumber) { step ->
              step.copy(text = projectId)
            },
        )
        sidecarStore.saveReview(
          sidecarStore.getReview(projectId).copy(
            label = "step ${request.stepNumber} of ${request.reviewId}",
          ),
        )
        request.reviewId
      } else {
        projectId
      }
      setStatus(
        if (message != null) {
          RecordingStatus.RecordingsIdleState(message)
        } else {
          RecordingStatus.RecordingsEmptyState
        },
      )
      // The recording is opened only when it was saved into the folder that is open now.
      if (isSameFolder(targetStore)) {
        openRecording(linkedRecordingId, narrationDetail, flag = false)
        _state.update { it.copy(transcriptionRecordingId = linkedRecordingId) }
        _events.tryEmit(PlanEvent.RECORDING_READY)
      } else {
        setMessageFor(
          "Your recording was saved in the project it was started in (" +
            "${targetStore.directory.name}). Open that project to review it.",
        )
      }
      finishSave()
    }
  }
}
