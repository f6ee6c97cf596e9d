package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.timeline.MomentBuilder
import io.github.oshai.kotlinlogging.KLogger
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PlanViewModel(
    private val recordingSupport: PlanRepository,
    private val settings: SettingsRepository?,
    private val analytics: AnalyticsTracker,
    private val platformProvider: () -> RecorderPlatform,
    private val progressPollMs: Long,
    private val minFreeBytes: Long,
) : ViewModel() {
    private val logger: KLogger
    private val _state: MutableStateFlow<PlanState>
    private val events: MutableSharedFlow<PlanEvent>

    private var activeRecording: ActiveRecording? = null
    private var downloadJob: Deferred<Unit>? = null

    /** Waits for a running speech model download, reporting its progress meanwhile. */
    private suspend fun downloadModel(onProgress: (Float?) -> Unit) {
        // Returns at once when no download exists or it has already finished.
        downloadJob?.takeIf { it.isActive }?.let { job ->
            val collect = viewModelScope.launch { _state.collect { onProgress(it.modelProgress) } }
            // Cancellation is rethrown so that a cancelled caller is not reported as a failed
            // download; any other error becomes a message instead of propagating.
            try { job.await() } catch (cancel: CancellationException) { throw cancel } catch (error: Exception) {
            setMessage("The speech model download failed: ${error.message}")
            } finally { collect.cancel() }
        }
    }

    /** Opens the saved-recordings section, dropping any open detail. */
    fun openRecordings() {
        clearSelection()
        events.tryEmit(PlanEvent.RECORDINGS_SCREEN)
    }

    fun openPlan() {
        events.tryEmit(PlanEvent.PLAN_SCREEN)
    }

    /** Opens a recording; [position] also selects the last moment at or before it. */
    fun openRecording(id: String, pendingId: String? = null, position: Long? = null, showRecordings: Boolean = true) {
        val folder = currentFolder() ?: return
        if (showRecordings) {
            events.tryEmit(PlanEvent.RECORDINGS_SCREEN)
            _state.update { it.copy(message = null) }
        }
        viewModelScope.launch {
            // Pending text carries over only when reopening the same recording; an explicit
            // pendingId takes precedence.
            val priorPendingText = _state.value.details?.takeIf { it.id == id }?.pendingText
            val details = withContext(Dispatchers.IO) {
                // Any failure while loading or building the detail yields null, which is reported
                // below.
                runCatching { buildDetail(folder.load(), id, pendingId ?: priorPendingText) }.getOrNull()
            }
            if (details == null) {
                setMessage("That recording could not be opened.")
                return@launch
            }
            // If the folder changed while loading, the result is dropped rather than shown for the
            // wrong folder.
            if (!isSameFolder(folder)) return@launch
            if (details.isIncomplete) {
                withContext(Dispatchers.IO) { folder.recoverRecording(id) }
            }
            val selectedMomentId = position?.let {
                // With moments at t = 0, 500 and 1200, a position of 800 selects the one at 500; a
                // position before every moment selects the first. No moments gives null.
                details.moments.lastOrNull { moment -> moment.t <= it }?.id ?: details.moments.firstOrNull()?.id
            }
            _state.update { current ->
                current.copy(
                    details = details.copy(selectedMomentId = selectedMomentId),
                    lastSelectedId = current.lastSelectedId?.takeIf { it != id },
                )
            }
        }
    }

    private fun buildDetail(store: PlanStore, id: String, pendingText: String?): PlanDetails {
        val recording = store.getRecording(id)
        val moments = MomentBuilder.build(store.sourceFor(recording), recording.events)
        val imagesDirectory = recording.dir.resolve("frames").toFile()
        return PlanDetails(
            id = id,
            moments = moments,
            imagesDirectory = imagesDirectory,
            durationMs = recording.durationMs,
            startedAt = runCatching { Instant.parse(recording.manifest.startedAt) }.getOrNull(),
            isSimulated = recording.manifest.platform == "voice",
            recordingAvailable = recordingSupport.supports(recording) && recording.manifest.audio?.error == null,
            hasTranscript = recording.transcript != null,
            pendingText = pendingText?.takeIf { recording.transcript == null },
            isIncomplete = recording.isIncomplete,
        )
    }

    /** Closes the open recording detail. */
    fun clearSelection() {
        _state.update { it.copy(details = null) }
    }

    /** Deletes a saved recording. */
    fun deleteRecording(id: String) {
        val folder = currentFolder() ?: return
        // A recording whose status is Failed is not deleted.
        if ((_state.value.status as? RecordingStatus.Failed)?.recordingId == id) {
            setMessage("This recording is still being transcribed. Skip or wait for transcription, then delete it.")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            folder.load().deleteRecording(id)
        }
    }

    /** Hides the recording hint and remembers that it was dismissed. */
    fun dismissRecordingHint() {
        // With no settings repository, the dismissal lasts only for this view model's state.
        settings?.setBoolean("plan.recording_hint_dismissed", true)
        _state.update { it.copy(recordingHintDismissed = true) }
    }

    /** Shows or hides the guide on the overview and remembers the choice. */
    fun setShowGuide(show: Boolean) {
        // Skips rewriting the setting when nothing changes.
        if (_state.value.showGuide == show) return
        settings?.setBoolean("plan.overview_shows_guide", show)
        _state.update { it.copy(showGuide = show) }
    }

    /** Records that the plan handoff was copied from [source]. */
    fun copyHandoff(source: String) {
        analytics.track(
            AnalyticsEvent.PLAN_HANDOFF_COPIED,
            mapOf(AnalyticsKey.SOURCE.of(source))
        )
    }
}
