package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.domain.repository.SettingsRepository
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class PlanViewModel(
  private val settingsRepository: SettingsRepository?,
  private val isRecordingAllowed: () -> Boolean,
  private val pollDelayMs: Long,
) : ViewModel() {
  private val state: MutableStateFlow<PlanState> = MutableStateFlow(PlanState())

  private var loadResult: CompletableDeferred<Boolean>? = null

  private var activeRecording: ActiveRecording? = null

  fun transcribe() {
    // Without a pending recording or a folder, nothing is launched.
    val recording = state.value.recording ?: return
    val folder = currentFolder() ?: return
    viewModelScope.launch {
      // Persist the pending capture into the folder off the main thread, then
      // transcribe it.
      val captured = withContext(Dispatchers.IO) {
        Persister.prepareTranscript(folder, recording)
      }
      // The transcription runs as its own child job, so cancelling it alone leaves this coroutine
      // active. The catch below uses that to tell the two cases apart.
      val transcription = async { transcribe(captured) }
      currentTranscription = transcription
      val transcript = try {
        transcription.await()
      } catch (cancelled: CancellationException) {
        // Only the transcription itself was cancelled: show the placeholder text.
        if (!currentCoroutineContext().isActive) throw cancelled
        FILL_IN_TRANSCRIPT
      } finally {
        // Cleared on every outcome, including failure and cancellation.
        currentTranscription = null
      }
      openRecording(recording.recordingId, transcript)
    }
  }

  private suspend fun loadModel(spec: com.quameren.recorder.audio.WhisperModelStore.ModelSpec): Boolean {
    val pending = CompletableDeferred<Boolean>()
    loadResult = pending
    state.update { it.copy(modelSpec = spec) }
    // Suspends until completePendingLoad supplies a result. The finally clears the spec and the
    // pending load even when this caller is cancelled.
    return try {
      pending.await()
    } finally {
      state.update { it.copy(modelSpec = null) }
      loadResult = null
    }
  }

  fun completePendingLoad(value: Boolean) {
    // With no load in progress the value is dropped. A second call for the same load is ignored
    // because a CompletableDeferred completes only once.
    val pending = loadResult
    if (pending != null) {
      pending.complete(value)
    }
  }

  /**
   * Polls the state every [pollDelayMs]. While no recording is pending and the
   * status is empty or idle, permissions are refreshed once, and again whenever
   * the level falls outside the limits and recording is allowed.
   */
  suspend fun monitorState() {
    // Makes the first idle pass refresh permissions even when the level is within the limits.
    var attempted = false
    while (coroutineContext.isActive) {
      val snapshot = state.value
      val idle = snapshot.recording == null &&
        (snapshot.status is RecordingStatus.RecordingsEmptyState ||
          snapshot.status is RecordingStatus.RecordingsIdleState)
      val reacquirable = !snapshot.limits.accepts(snapshot.level)
      if (idle && (!attempted || (reacquirable && isRecordingAllowed()))) {
        refreshPermissions()
        attempted = true
      }
      delay(pollDelayMs)
    }
  }

  fun startMonitoring() {
    viewModelScope.launch { refreshPermissions() }
  }

  private companion object {
    // Shown in place of a transcript when the transcription was cancelled while
    // the launching coroutine stayed active.
    const val FILL_IN_TRANSCRIPT =
      "Not transcribed yet: you skipped it. Choose Transcribe to turn " +
        "what you said into text."
  }
}
