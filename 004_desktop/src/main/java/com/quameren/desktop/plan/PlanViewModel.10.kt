package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsProperty
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.config.AppDirs
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.plan.PlanStore
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.ui.WindowController
import com.quameren.recorder.AudioSegment
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.RecordingManifest
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.audio.AudioCapture
import com.quameren.recorder.audio.JavaSoundAudioCapture
import com.quameren.recorder.platform.RecorderPlatforms
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap

class PlanViewModel(
    private val store: PlanStore,
    private val projectStore: ProjectRepository?,
    private val selection: ProjectPlanStore?,
    private val transcriber: ProjectOverviewStore?,
    private val settingsRepository: SettingsRepository?,
    private val analytics: AnalyticsTracker,
    private val platformProvider: () -> RecorderPlatform = {
        RecorderPlatforms.forCurrentOs(AppDirs.dataDir().toPath(), AppDirs.recordingsDir()?.toPath())
    },
    private val audioCaptureFactory: () -> AudioCapture = { JavaSoundAudioCapture() },
    private val permissionChecker: PlatformRequirements,
    private val microphoneAvailable: () -> Boolean = { JavaSoundAudioCapture.inputAvailable() },
    private val isRecordingAllowed: () -> Boolean = { WindowController.isEnabled() },
    private val checkIntervalMs: Long,
) : ViewModel() {

    private val logger: KLogger = KotlinLogging.logger {}

    private val state = MutableStateFlow(PlanState())
    // With no collector, emitted events are dropped because there is no replay. With collectors,
    // up to 16 can wait in the buffer before emit suspends.
    private val events = MutableSharedFlow<PlanEvent>(
        extraBufferCapacity = 16,
    )

    private var session: RecordingSession? = null
    private var jobs: List<Job> = emptyList()
    private var loadResult: CompletableDeferred<Boolean>? = null
    private var agentJob: Job? = null

    private var activeRecording: ActiveRecording? = null
    private var currentRecordingId: String? = null
    private var activeProject: ProjectFolderStore? = null
    private var pendingTitle: Deferred<String>? = null

    @Volatile
    private var cancelled = false

    private val mutex = Mutex()

    // Recordings the user already dismissed, so they are never offered back as "pending".
    private val seenIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /**
     * Finds the first recording in the current project folder that never
     * finished (no `endedAt` / incomplete), has no output yet, was not dismissed
     * and is not the one being recorded right now, and offers it as pending.
     */
    fun refreshPendingRecording() {
        val folder = currentFolder() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            // A failure while listing is treated as an empty folder, which clears any pending
            // offer.
            val recordings = runCatching { RecordingIndex(folder).list() }.getOrDefault(emptyList())
            // Only the first match in list order is offered. The others surface one at a time as
            // each is dismissed or finished.
            val pending = recordings.firstOrNull { (id, manifest) ->
                (manifest.endedAt == null || manifest.incomplete) &&
                    !seenIds.contains(id) &&
                    !folder.transcriptFile(id).isFile &&
                    !folder.discardedMarker(id).isFile &&
                    id != (state.value.status as? RecorderStatus.Recording)?.recordingId
            }
            // When nothing qualifies, this sets null and hides a stale offer.
            state.update { it.copy(pendingRecordingId = pending?.first) }
        }
    }

    fun reloadProject() {
        val folderPath = currentFolder()?.root?.absolutePath
        state.update { current ->
            val cleared = current.copy(
                lastTranscript = null,
                pendingRecordingId = null,
                recorderError = null,
                agentActivity = null,
            )
            // Plan data already loaded for this folder is kept; anything else is reset.
            if (folderPath != null && current.plansLoaded && current.plansFolder == folderPath) {
                cleared
            } else {
                cleared.copy(
                    plans = emptyList(),
                    selectedPlan = null,
                    plansLoaded = false,
                    plansFolder = null,
                    agentError = null,
                    agent = AgentPanelState(),
                    composer = AgentInputState(),
                )
            }
        }
        // This runs after the state reset, so a new folder is scanned with pendingRecordingId
        // already null.
        refreshPendingRecording()
        refresh()
    }

    fun dismissPendingRecording() {
        state.update { current ->
            current.pendingRecordingId?.let { seenIds.add(it) }
            current.copy(pendingRecordingId = null)
        }
    }

    fun dismissRecorderError() {
        state.update { it.copy(recorderError = null) }
    }

    fun dismissNotice() {
        state.update { it.copy(notice = null) }
    }

    private fun setRecorderError(message: String) {
        state.update { it.copy(recorderError = message) }
    }

    private fun setStatus(status: RecorderStatus) {
        state.update { it.copy(status = status) }
    }

    // Folders are compared by absolute path, and no project on either side counts as a match.
    private fun isCurrentFolder(folder: ProjectFolderStore?): Boolean =
        currentFolder()?.root?.absolutePath == folder?.root?.absolutePath

    // Builds a new store on every call. This is null when no project is open or the project has no
    // folder path.
    private fun currentFolder(): ProjectFolderStore? =
        store.currentProject()?.folderPath?.let { ProjectFolderStore(File(it)) }

    override fun onCleared() {
        // Own resources are released before the base class finishes clearing.
        release()
        super.onCleared()
    }

    /**
     * Builds the live recording status. Paused time accumulates across
     * pause/resume cycles of the same recording.
     */
    private fun recordingStatus(
        recordingId: String,
        startedAt: Long,
        mode: RecordingMode,
        paused: Boolean,
        stats: RecordingSession.LiveStats,
    ): RecorderStatus.Recording {
        // Earlier pause data is reused only for the same recording id. A new recording starts with
        // pausedMs at 0 and no pausedSince.
        val previous = (state.value.status as? RecorderStatus.Recording)
            ?.takeIf { it.recordingId == recordingId }
        val now = System.currentTimeMillis()
        val pausedSoFar = previous?.pausedMs ?: 0L
        // Paused time is added only when a paused recording resumes. For example, paused at 10,000
        // ms and resumed at 13,000 ms adds 3,000 to pausedMs. A missing pausedSince adds 0.
        val justResumed = if (!paused && previous?.paused == true) {
            now - (previous.pausedSince ?: now)
        } else {
            0L
        }
        // While still paused, the first pausedSince is kept so repeated stats updates don't
        // restart the pause clock.
        val pausedSince = if (paused) previous?.pausedSince ?: now else null
        return RecorderStatus.Recording(
            recordingId,
            startedAt,
            paused,
            stats,
            mode,
            pausedSince = pausedSince,
            pausedMs = pausedSoFar + justResumed,
        )
    }

    private fun trackTranscriptionCompleted(durationBucket: String, result: String) {
        analytics.track(
            AnalyticsEvent.PLAN_TRANSCRIPTION_COMPLETED,
            mapOf(
                AnalyticsProperty.RESULT.of(result),
                AnalyticsProperty.DURATION_BUCKET.of(durationBucket),
            ),
        )
    }

    private fun showModelDownload(recordingId: String, progress: Float?) {
        setStatus(RecorderStatus.Processing(recordingId, "Downloading speech model", progress))
    }

    // An exception from the checker counts as not granted.
    private fun permissionsGranted(): Boolean =
        runCatching { permissionChecker.isGranted() }.getOrDefault(false)

    private fun showProcessing(recordingId: String, label: String, progress: Float) {
        setStatus(RecorderStatus.Processing(recordingId, label, progress))
    }

    private fun transcriptionFailedMessage(recordingId: String): Any = "Transcription failed for $recordingId"

    companion object {
        /**
         * The pattern has one-second precision, so two ids made within the same second are
         * identical.
         */
        private val RECORDING_ID_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

        fun newRecordingId(time: LocalDateTime = LocalDateTime.now()): String =
            "rec_" + time.format(RECORDING_ID_FORMAT)

        fun microphoneHint(os: DesktopOs): String =
            if (os == DesktopOs.WINDOWS) {
                "Check Settings \u2192 Privacy & security \u2192 Microphone: \"Microphone access\" and \"Let desktop apps access your microphone\" must be on, and the right input must be selected in Settings \u2192 System \u2192 Sound."
            } else {
                "Check System Settings \u2192 Privacy & Security \u2192 Microphone and allow Notewise, and that the right input is selected in Sound settings."
            }
    }

    private class ActiveRecording(
        @JvmField val recordingId: String,
        val folder: File,
        val capture: AudioCapture,
        val manifest: RecordingManifest,
        val startedAt: Long,
        val segments: List<AudioSegment>,
        var captureJob: Job? = null,
        var transcribeJob: Job? = null,
    )
}
