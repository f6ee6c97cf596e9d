package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.mcp.IpekMcpPlanService
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.audio.AudioCapture
import com.quameren.recorder.audio.JavaSoundAudioCapture
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex

/**
 * Default limits are 5_400_000 ms (90 minutes) of recording, 1_000_000_000 bytes per file, a 10 s
 * agent timeout and a 1.5 s settle delay.
 */
class PlanViewModel(
    private val projectStore: ProjectRepository,
    private val recordingSupport: PlanRepository,
    private val planService: IpekMcpPlanService? = null,
    private val settings: ProjectPlanStore? = null,
    private val transcriptionHelper: TranscriptionHelper? = null,
    private val modelManager: ModelManager? = null,
    private val settingsRepository: SettingsRepository? = null,
    private val analytics: AnalyticsTracker = NoopAnalytics,
    private val platformProvider: () -> RecorderPlatform = { com.quameren.recorder.createPlatform() },
    private val maxAttempts: Int = 3,
    private val audioCaptureProvider: () -> AudioCapture = { JavaSoundAudioCapture() },
    private val settleDelayMs: Long = 1500L,
    private val recordingStorage: RecordingStorage = PlanRecordingStorage(recordingSupport),
    private val recordingPermissionCheck: () -> Boolean = { true },
    private val capturePermissionCheck: () -> Boolean = { true },
    private val maxRecordingMs: Long = 5_400_000L,
    private val maxFileBytes: Long = 1_000_000_000L,
    private val agentTimeoutMs: Long = 10_000L,
) : ViewModel() {

    private val logger: KLogger = KotlinLogging.logger {}

    private val _state = MutableStateFlow(
        PlanState(
            osName = PlatformSupport.from(OperatingSystem.current()),
            overviewExpanded = settingsRepository?.getBoolean(
                "plan.overview_shows_guide", default = false
            ) ?: false,
            recordingHintDismissed = settingsRepository?.getBoolean(
                "plan.recording_hint_dismissed", default = false
            ) ?: false,
        ),
    )
    val state: StateFlow<PlanState> = _state.asStateFlow()

    // Subscribers that fall behind get up to 8 buffered events before emit suspends. With no
    // subscriber, events are dropped.
    private val _events = MutableSharedFlow<PlanEvent>(extraBufferCapacity = 8)
    val events: SharedFlow<PlanEvent> = _events.asSharedFlow()

    private var session: RecordingSession? = null
    private var sessionJobs: List<Job> = emptyList()

    private var loadResult: CompletableDeferred<Boolean>? = null
    private var recordingJob: Job? = null
    private var elapsedJob: Job? = null
    private var activeCapture: ActiveCapture? = null
    private var lastRecordingPath: String? = null
    private var recordingFolder: ProjectFolder? = null
    private var transcriptionResult: Deferred<String>? = null

    @Volatile
    private var isStopping: Boolean = false

    private var agentJob: Job? = null
    private var agentWarmup: Deferred<Unit>? = null

    init {
        restorePendingRecording()
        refreshFolderState()
        settings?.let { repo ->
            viewModelScope.launch {
                // Only a false value clears the agent fields. Turning the workflow back on
                // restores nothing.
                repo.workflowEnabled.collect { on ->
                    if (!on) _state.update {
                        it.copy(
                            agentResponse = null,
                            agentTimedOut = false,
                            isAgentRunning = false,
                        )
                    }
                }
            }
        }
        // Refresh the transcription every 8 seconds for as long as the scope is active.
        transcriptionHelper?.let {
            viewModelScope.launch {
                while (isActive) {
                    maintainTranscription()
                    // The delay starts after each run finishes, so the first run happens at once
                    // and the period is 8 s plus the run's own duration.
                    delay(8000L)
                }
            }
        }
        planService?.let { ipc ->
            viewModelScope.launch {
                ipc.keyEvents.collect { key ->
                    if (key != null) {
                        currentCoroutineContext().ensureActive()
                        projectStore.current.first()?.let { projectStore.load(it) }
                        transcriptionHelper?.recordKeyEvent(key)
                        modelManager?.refresh()
                    }
                }
            }
        }
    }

    // These are initialized after the init block has run, so nothing reached from init may use
    // them.
    private val stopMutex = Mutex()
    private val handledKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Loads the active folder's document, activity, summary and file list into state. */
    fun refreshFolderState() {
        // With no folder, state is cleared synchronously and no coroutine is launched.
        val folder = currentFolder() ?: run {
            _state.update {
                it.copy(
                    folderFiles = emptyList(),
                    documentText = null,
                    hasActiveProject = false,
                    activeFolderPath = null,
                    documentTimestamp = null,
                )
            }
            return
        }
        viewModelScope.launch {
            val doc = runCatching { settings?.loadPlan() }.getOrNull()
            // A failed overview load still yields a page, marked loadFailed, which replaces the
            // current transcript. Only a null result, with no helper, keeps the previous
            // transcript. A failed plan load instead becomes null and clears documentText.
            val overview = runCatching { transcriptionHelper?.loadOverview() }
                .getOrElse { ActivityPage(loadFailed = true) }
            val analysis = modelManager?.loadSummary()
            val scanned = withContext(Dispatchers.IO) { loadFolderSnapshot(folder) }
            // A folder switch during the scan drops the whole result, including the document,
            // overview and summary loaded before it. Those values are not applied to the newer
            // folder.
            if (!sameFolderAs(folder)) return@launch // folder switched mid-scan
            _state.update {
                it.copy(
                    documentText = doc?.text,
                    documentTimestamp = doc?.timestamp,
                    hasActiveProject = true,
                    activeFolderPath = folder.directory.absolutePath,
                    folderFiles = scanned,
                    transcript = overview ?: it.transcript,
                    summary = analysis ?: it.summary,
                )
            }
        }
    }

    companion object {
        /**
         * Fixed-width digits, so string order of formatted stamps matches time order.
         */
        private val timestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")
    }
}
