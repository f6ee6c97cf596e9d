/*
 * Drives the plan screen. It publishes a PlanState flow and a one-shot PlanEvent flow, and loads
 * the current project folder's document, activity, summary and recordings into that state. A
 * recording can take one of two paths. A screen recording runs through a RecordingSession: a set
 * of monitoring coroutines mirrors the session's state into the status and calls saveRecording
 * when the session ends. A voice-only take runs through an AudioCapture held in activeRecording:
 * each pause splits the audio into sections, a coroutine writes the manifest periodically, and
 * finishRecording finalizes the take and hands it to saveRecording. Saving then runs
 * transcribeNarration, which can wait for an in-flight speech model download and for the UI's
 * answer through completePendingLoad. Asynchronous loads drop their results when the current
 * folder changed while they ran.
 */
package com.quameren.desktop.plan

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import com.quameren.desktop.mcp.IpekMcpPlanService
import com.quameren.desktop.mcp.PlanAgentActivity
import com.quameren.desktop.plan.PlanStore
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.ui.WindowController
import com.quameren.recorder.AudioInfo
import com.quameren.recorder.AudioSegment
import com.quameren.recorder.CaptureConfig
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.RecorderStartException
import com.quameren.recorder.Recording
import com.quameren.recorder.RecordingManifest
import com.quameren.recorder.RecordingPermission
import com.quameren.recorder.RecordingSession
import com.quameren.recorder.Recordings
import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.UnsupportedPlatformException
import com.quameren.recorder.audio.AudioCapture
import com.quameren.recorder.audio.JavaSoundAudioCapture
import com.quameren.recorder.platform.RecorderPlatforms
import com.quameren.recorder.timeline.MomentBuilder
import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.io.IOException
import java.time.Instant
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Only the two repositories are required. Every other dependency has a default or is nullable, and
 * a null store turns off its feature: with no projectOverviewStore there is no periodic rescan,
 * and with no settingsRepository nothing is persisted. With the defaults, maxRecordingMs is 90
 * minutes (5_400_000 / 60_000), and the file limit shows as 1 GB in the stop message.
 */
class PlanViewModel(
    private val projectRepository: ProjectRepository,
    private val planRepository: PlanRepository,
    private val planService: IpekMcpPlanService? = null,
    private val projectPlanStore: ProjectPlanStore? = null,
    private val projectOverviewStore: ProjectOverviewStore? = null,
    private val projectSummaryLoader: ProjectSummaryLoader? = null,
    private val settingsRepository: SettingsRepository? = null,
    private val analyticsTracker: AnalyticsTracker = NoopAnalytics,
    private val platformProvider: () -> RecorderPlatform = { com.quameren.recorder.createPlatform() },
    private val maxAttempts: Int = 3,
    private val audioCaptureFactory: () -> AudioCapture = { JavaSoundAudioCapture() },
    private val settleDelayMs: Long = 1500L,
    private val recordingPermissionCheck: () -> Boolean = { true },
    private val capturePermissionCheck: () -> Boolean = { true },
    private val maxRecordingMs: Long = 5_400_000L,
    private val maxFileBytes: Long = 1_000_000_000L,
    private val agentTimeoutMs: Long = 10_000L,
    private val store: PlanStore = PlanStore(projectRepository),
    private val isRecordingAllowed: () -> Boolean = { WindowController.isWindowActive() },
    private val countdownSeconds: Int = 3,
    /** Free space (bytes) below which recording stops before the disk fills. */
    private val minFreeBytes: Long = MIN_FREE_BYTES,
    private val checkIntervalMs: Long = DISK_LIMIT_CHECK_INTERVAL_MS,
    private val pollDelayMs: Long = 1000L,
    private val progressPollMs: Long = 250L,
    private val modelReadyCheck: () -> Boolean? = { planRepository.isModelInstalled() },
    private val permissionChecker: SpeechPermissionChecker = SpeechPermissionChecker.forCurrentOs(),
    private val uiAutomationConfiguration: () -> Boolean = { false },
    private val microphoneAvailable: () -> Boolean = { JavaSoundAudioCapture.inputAvailable() },
) : ViewModel() {

    private val logger: KLogger = KotlinLogging.logger {}

    // isRecordingAllowed is read only once, here. The two flags are read from the same settings
    // keys that dismissRecordingHint and setShowGuide write, and both fall back to false when
    // there is no settingsRepository.
    private val _state = MutableStateFlow(
        PlanState(
            osName = OperatingSystem.current(),
            isRecordingAllowed = isRecordingAllowed(),
            showGuide = settingsRepository?.getBoolean(
                "plan.overview_shows_guide", defaultValue = false
            ) ?: false,
            recordingHintDismissed = settingsRepository?.getBoolean(
                "plan.recording_hint_dismissed", defaultValue = false
            ) ?: false,
        ),
    )
    // All writes go through _state.update, so each change is an atomic copy of the whole state.
    val state: StateFlow<PlanState> = _state.asStateFlow()

    private val _events = MutableSharedFlow<PlanEvent>(extraBufferCapacity = 8)
    // Events are one-shot and are sent with tryEmit. With no collector an event is lost, and once
    // the 8-slot buffer is full tryEmit returns false and the event is dropped without suspending
    // the caller.
    val events: SharedFlow<PlanEvent> = _events.asSharedFlow()

    // The screen-recording session. It is set only after start succeeds and cleared by
    // saveRecording and release. sessionJobs holds the coroutines launched by launchRecordingJobs.
    private var session: RecordingSession? = null
    private var sessionJobs: List<Job> = emptyList()

    // The deferred the UI completes through completePendingLoad while loadModel waits for it. It
    // is null when no model prompt is open.
    private var loadResult: CompletableDeferred<Boolean>? = null
    private var recordingJob: Job? = null
    private var elapsedJob: Job? = null
    private var lastRecordingPath: String? = null
    // The running transcribeNarration call, kept so transcribeLater can cancel it. It is reset to
    // null as soon as that call finishes, in any way.
    private var transcriptionResult: Deferred<String?>? = null

    @Volatile
    private var isStopping: Boolean = false

    // Timer that clears agentActivity. It is replaced on each activity update.
    private var agentJob: Job? = null
    private var agentWarmup: Deferred<Unit>? = null

    // Recordings the user already dismissed, so they are never offered back as "pending".
    private val seenIds: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    init {
        // Both refreshes return at once when no project is open, so building the view model
        // without a folder leaves the initial state untouched.
        refreshPendingRecording()
        refreshFolderState()
        // Rescan the project's changes every 8 seconds for as long as the scope is active.
        projectOverviewStore?.let {
            viewModelScope.launch {
                while (isActive) {
                    // The first rescan runs right away; the 8-second delay comes after each pass.
                    maintainTranscription()
                    delay(8000L)
                }
            }
        }
        // A saved or deleted document (the AI's edits, an imported plan) shows at once.
        projectPlanStore?.let { store ->
            viewModelScope.launch { store.revisions.drop(1).collect { refreshFolderState() } }
        }
        // Each activity key from the service replaces the shown agent activity and restarts its
        // 90-second clearing timer.
        planService?.let { ipc ->
            viewModelScope.launch {
                ipc.activity.collect { key ->
                    currentCoroutineContext().ensureActive()
                    setAgentActivity(key)
                }
            }
        }
    }

    private val stopMutex = Mutex()
    private val handledKeys: ConcurrentHashMap.KeySetView<String, Boolean> = ConcurrentHashMap.newKeySet()

    /** Loads the active folder's document, activity, summary and file list into state. */
    fun refreshFolderState() {
        // With no project open, the project fields are cleared at once and the coroutine is never
        // started. activity and summary keep their last values.
        val folder = currentFolder() ?: run {
            _state.update {
                it.copy(
                    recordings = emptyList(),
                    documentText = null,
                    hasActiveProject = false,
                    activeFolderPath = null,
                    documentTimestamp = null,
                )
            }
            return
        }
        viewModelScope.launch {
            // A failed document load becomes null, so the document is cleared. A failed overview
            // load becomes a ProjectActivityState flagged scanError instead of being skipped.
            val doc = runCatching { projectPlanStore?.loadPlan() }.getOrNull()
            val overview = runCatching { projectOverviewStore?.loadOverview() }
                .getOrElse { ProjectActivityState(scanError = true) }
            val analysis = projectSummaryLoader?.loadSummary()
            // The folder scan runs on IO. loadFolderSnapshot turns any failure into an empty list.
            val scanned = withContext(Dispatchers.IO) { loadFolderSnapshot(folder) }
            if (!isCurrentFolder(folder)) return@launch // folder switched mid-scan
            // documentText and documentTimestamp are always overwritten, even with null. activity
            // and summary keep their previous values when their store is missing or returns null.
            _state.update {
                it.copy(
                    documentText = doc?.markdown,
                    documentTimestamp = doc?.updatedAt,
                    hasActiveProject = true,
                    activeFolderPath = folder.directory.absolutePath,
                    recordings = scanned,
                    activity = overview ?: it.activity,
                    summary = analysis ?: it.summary,
                )
            }
        }
    }





    // Loads the pages and the overview for the current folder; a failed page load
    // keeps the previous pages and marks them as failed.
    fun syncSession() {
        val folder = currentFolder() ?: return
        viewModelScope.launch {
            // A failed load keeps the current activity and only sets scanError. A null result,
            // which means no store, ends the coroutine without any update.
            val pages = runCatching { projectOverviewStore?.loadOverview() }
                .getOrElse { _state.value.activity.copy(scanError = true) }
                ?: return@launch
            val overview = projectSummaryLoader?.loadSummary()
            // Drop the result if the folder changed while the loads ran.
            if (!isCurrentFolder(folder)) return@launch
            _state.update { current ->
                current.copy(
                    activity = pages,
                    summary = overview ?: current.summary,
                )
            }
        }
    }

    // Updates the flag in the state right away, then hands it to the store in the
    // background; failures there are ignored.
    fun setPowerSaving(powerSaving: Boolean) {
        // The state changes before the store call, so the UI follows at once. It is not reverted
        // when the store write fails.
        _state.update { it.copy(activity = it.activity.copy(detailsExpanded = powerSaving)) }
        viewModelScope.launch { runCatching { projectOverviewStore?.setDetailsExpanded(powerSaving) } }
    }

    private fun setAgentActivity(activity: PlanAgentActivity) {
        _state.update { it.copy(agentActivity = activity) }
        // Cancelling the previous timer means the activity is cleared 90 seconds after the most
        // recent update, not after the first one.
        agentJob?.cancel()
        agentJob = viewModelScope.launch {
            // Clears the activity after 90 seconds without a new one.
            delay(90_000L)
            _state.update { it.copy(agentActivity = null) }
        }
    }

    /** Chooses a screen and voice recording (true) or a voice-only one (false). */
    fun setScreenEnabled(enabled: Boolean) {
        _state.update { it.copy(screenEnabled = enabled) }
    }

    fun setRecordingAllowed(allowed: Boolean) {
        _state.update { it.copy(isRecordingAllowed = allowed) }
    }


    // The coroutine that runs setup, the countdown and the start. cancelRecordingStart and
    // stopAndWait cancel it.
    private var captureJob: Job? = null
    // The folder the latest recording started in. saveRecording saves there even if the user
    // switched projects during the take.
    private var activeProject: ProjectFolderStore? = null

    fun startRecording(reRecord: ReRecordTarget? = null) {
        val status = _state.value.status
        // Calls made while the status is Starting, Countdown, Recording, Stopped or Processing are
        // ignored, so repeated taps do not start a second recording.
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
        val voiceOnly = !_state.value.screenEnabled && reRecord == null
        // Starting is set synchronously before the coroutine runs, so a second call made right
        // away already fails the Idle/Failed check.
        _state.update { it.copy(status = RecordingStatus.Starting, message = null) }
        captureJob = viewModelScope.launch {
            try {
                val platform = platformProvider()
                val checklist = refreshPermissions(platform)
                // The argument is true for a screen recording, so screen-capture permission is
                // required only then.
                if (!checklist.isComplete(!voiceOnly)) {
                    trackFailure(recordingSource(voiceOnly, reRecord), "setup_incomplete")
                    setStatus(RecordingStatus.Idle)
                    setMessage("Complete the recording setup checklist before recording.")
                    return@launch
                }
                if (voiceOnly) {
                    // This call goes to the private voice overload that takes a
                    // ProjectFolderStore, not back to this public method.
                    startRecording(folder)
                } else {
                    beginRecording(platform, folder, reRecord)
                }
            } catch (error: CancellationException) {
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
        reRecord: ReRecordTarget?,
    ) {
        // Screen countdown: voiceOnly is false, so the Countdown statuses are marked as not
        // voice-only.
        runCountdown(false)
        val name = newRecordingId()
        val recordingDir = withContext(Dispatchers.IO) {
            folder.createRecordingFolder(name)
        }
        // The app is minimized before the session starts. The failure branch below emits
        // RESTORE_APP, and saveRecording emits it after a normal end because restoreAfterSave
        // defaults to true.
        _events.tryEmit(PlanEvent.MINIMIZE_APP)
        val audio = audioCaptureFactory()
        val recorderSession = RecordingSession(platform = platform, audioCapture = audio)
        try {
            val config = CaptureConfig(recordingName = name, frameDir = recordingDir.resolve("frames"))
            // The metadata is empty unless this is a re-record, in which case it carries the
            // source recording id and the step id.
            val metadata = buildMap<String, String> {
                reRecord?.let {
                    put("reRecordOf", it.recordingId)
                    put("reRecordStep", it.stepId)
                }
            }
            recorderSession.start(outputDir = recordingDir, config = config, metadata = metadata)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            _events.tryEmit(PlanEvent.RESTORE_APP)
            _state.update {
                it.copy(status = RecordingStatus.Failed(error.message ?: "Recording could not start."))
            }
            trackFailure(recordingSource(false, reRecord), errorText(error))
            // Returning here leaves session unset and starts no monitoring sessionJobs.
            return
        }
        // The session field is assigned only after a successful start, so pause, stop and
        // stopAndWait see no session when the start failed.
        session = recorderSession
        analyticsTracker.track(
            AnalyticsEvent.PLAN_RECORDING_STARTED,
            mapOf(AnalyticsKey.SOURCE.pair(recordingSource(false, reRecord))),
        )
        launchRecordingJobs(recorderSession, name, reRecord)
    }

    // voiceOnly is checked first. For example, (false, target) gives re_record and (false, null)
    // gives record_button; beginRecording always passes false.
    private fun recordingSource(voiceOnly: Boolean, reRecord: ReRecordTarget?): String = when {
        voiceOnly -> "voice_only"
        reRecord != null -> "re_record"
        else -> "record_button"
    }

    // Maps an error to the analytics reason text. Locale.ROOT keeps the lowercased enum name the
    // same on every system locale.
    private fun errorText(error: Throwable): String = when (error) {
        is RecorderStartException -> error.reason.name.lowercase(Locale.ROOT)
        is UnsupportedPlatformException -> "unsupported_platform"
        is IOException -> "io"
        else -> "other"
    }

    private fun trackFailure(source: String, reason: String) {
        analyticsTracker.track(
            AnalyticsEvent.PLAN_RECORDING_FAILED,
            mapOf(AnalyticsKey.SOURCE.pair(source), AnalyticsKey.REASON.pair(reason)),
        )
    }

    private suspend fun runCountdown(voiceOnly: Boolean) {
        // With countdownSeconds 3, the status shows 3, 2 and 1, one second apart. With 0 or less
        // the loop body never runs and recording starts at once.
        for (secondsRemaining in countdownSeconds downTo 1) {
            setStatus(RecordingStatus.Countdown(secondsRemaining, voiceOnly))
            delay(1_000)
        }
    }

    fun cancelRecordingStart() {
        // During the countdown, cancelling makes delay throw CancellationException. The start
        // coroutine rethrows it, so only the Idle set here remains.
        captureJob?.cancel()
        setStatus(RecordingStatus.Idle)
    }

    private fun launchRecordingJobs(
        session: RecordingSession,
        recordingName: String,
        reRecord: ReRecordTarget?,
    ) {
        // The start time is taken after the session started. It is the base for the duration limit
        // and for the Recording status.
        val startedAt = System.currentTimeMillis()
        // Any earlier monitoring jobs are cancelled first, so two collectors never follow sessions
        // at the same time.
        sessionJobs.forEach { it.cancel() }
        sessionJobs = listOf(
            viewModelScope.launch { monitorRecording(session, reRecord, recordingName, startedAt) },
            viewModelScope.launch { monitorRecordingState(session) },
            viewModelScope.launch { pollMeterLevel { session.audioLevel() } },
            viewModelScope.launch {
                // When no activeProject is set, base is null and both the free-space and the
                // file-size checks get null and are skipped. A limit stops the session, and
                // monitorRecording then saves it.
                monitorLimits(activeProject?.recordingFile(recordingName), startedAt) {
                    stopSessionAsync(session)
                }
            },
        )
    }

    
    /** Pending title resolution; cancelled by [cancel]. */
    private var pendingTitle: Deferred<String>? = null


    /**
     * The voice take currently recording via [AudioCapture]. `null` when no
     * recording is in progress.
     */
    private var activeRecording: ActiveRecording? = null

    @Volatile
    private var cancelled = false

    /**
     * Every [checkIntervalMs], checks free disk space under [base], the size of its files and the
     * take's length; once free space drops below [minFreeBytes], a file reaches [maxFileBytes] or
     * the take has run for [maxRecordingMs], shows a message and calls [onLimitReached].
     */
    private suspend fun monitorLimits(base: File?, startedAt: Long, onLimitReached: suspend () -> Unit) {
        // The loop waits one interval before the first check. With the defaults, the first check
        // comes 10 seconds into the take.
        while (coroutineContext.isActive) {
            delay(checkIntervalMs)
            // A null result skips the free-space check for this pass.
            val freeBytes = withContext(Dispatchers.IO) { FreeDiskSpaceProbe(base).runUsableSpace() }
            // Only files directly inside base are measured, because listFiles does not descend
            // into subfolders. An empty folder gives null.
            val largestFile = withContext(Dispatchers.IO) { base?.listFiles()?.maxOfOrNull { it.length() } }
            // The first matching limit wins. The GB figures use integer division: minFreeBytes
            // 2_000_000_000 reads as 2 GB, and 1_500_000_000 would read as 1 GB.
            val limitMessage = when {
                freeBytes != null && freeBytes < minFreeBytes ->
                    "Recording stopped: the disk is almost full (less than " +
                        "${minFreeBytes / 1_000_000_000} GB free). Free up space to record again."

                largestFile != null && largestFile >= maxFileBytes ->
                    "Recording stopped: a recording file reached ${maxFileBytes / 1_000_000_000} GB. " +
                        "Start a new recording to continue."

                System.currentTimeMillis() - startedAt >= maxRecordingMs ->
                    "Recording stopped after ${maxRecordingMs / 60_000} minutes. " +
                        "Start a new recording to continue."

                else -> null
            }
            if (limitMessage != null) {
                logger.info { "Recording stopped by a limit: $limitMessage" }
                setMessage(limitMessage)
                onLimitReached()
                // Stopping once is enough, so the monitor ends after the first limit it hits.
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
                // levelProvider is read on every pass, 10 times a second.
                _state.update { it.copy(meterLevel = levelProvider()) }
                delay(100L)
            }
        } finally {
            // The finally block also runs on cancellation, so cancelling the monitoring jobs
            // always drops the meter back to 0.
            _state.update { it.copy(meterLevel = 0f) }
        }
    }

    /** Pauses the active voice take, or else the recording session. */
    fun pauseRecording() {
        // A voice take takes precedence over a session. With neither one active, the call does
        // nothing.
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
            // finishRecording sets Stopped at once; capture and saving continue in the background.
            finishRecording(recording)
            return
        }
        val recordingSession = session ?: return
        // Only the session is stopped here. Saving happens when monitorRecording sees the Stopped
        // or Failed session state.
        viewModelScope.launch { stopSessionAsync(recordingSession) }
    }

    /** Whether a live take is currently capturing (running or paused). */
    val isCapturing: Boolean
        get() = when (_state.value.status) {
            is RecordingStatus.Recording -> true
            else -> false
        }

    /**
     * Stops any in-progress recording, waiting up to [timeoutMs] for it to
     * wind down, then releases it.
     */
    fun stopAndWait(timeoutMs: Long = 4000L) {
        // runBlocking blocks the calling thread for up to timeoutMs. The locals capture both
        // fields before activeRecording is cleared, so later calls no longer reach this take.
        captureJob?.cancel()
        val session = session
        val activeRecording = activeRecording
        if (session == null && activeRecording == null) return
        // A voice take stopped this way never gets a final manifest with endedAt, so
        // refreshPendingRecording can later offer it as pending.
        this.activeRecording = null
        runBlocking {
            withTimeoutOrNull(timeoutMs) {
                if (activeRecording != null) {
                    // The meter polling is cancelled and joined; transcription is simply
                    // cancelled.
                    activeRecording.captureJob?.cancelAndJoin()
                    activeRecording.transcribeJob?.cancel()
                }
                if (session != null) session.stop()
            } ?: logger.warn { "stopAndWait timed out after ${timeoutMs}ms; finishing cleanup" }
        }
        // This uses the local captured above, not the field that was just cleared.
        activeRecording?.capture?.stop()
        release()
    }

    /**
     * Stops the current voice take, if any. Unlike [stopAndWait], this lets the
     * wind-down and save path continue in the background.
     */
    fun stopActiveRecording(): Boolean {
        // Returns false when there is no voice take; a screen session is not touched.
        val recording = activeRecording ?: return false
        finishRecording(recording)
        return true
    }

    fun release() {
        // abandon, not stop: the session's recording is not saved through monitorRecording.
        // onCleared and stopAndWait rely on this.
        session?.abandon()
        session = null
        activeRecording?.capture?.stop()
        activeRecording = null
    }

    private suspend fun startRecording(base: ProjectFolderStore) {
        // Voice countdown: the Countdown statuses are marked voiceOnly. Unlike the screen path,
        // the app is never minimized.
        runCountdown(true)
        val displayName = newRecordingId()
        val folder = withContext(Dispatchers.IO) { base.createRecordingFolder(displayName) }

        // A voice take records through AudioCapture (microphone PCM); every
        // pause splits it into a new section.
        val capture = audioCaptureFactory()
        // start is called only when the factory returned a capture; a null capture or a failed
        // start both end in Failed with the microphone hint.
        if (capture == null || !withContext(Dispatchers.IO) { capture.start(File(folder, Recordings.AUDIO_FILE).toPath()) }) {
            // The hint follows the operating system from the last refreshPermissions result.
            setStatus(
                RecordingStatus.Failed(
                    "The microphone is not available. " + microphoneHint(_state.value.downloadStatus.targetOperatingSystem),
                ),
            )
            // Remove the folder created above.
            folder.deleteRecursively()
            trackFailure("voice_only", "microphone_unavailable")
            return
        }

        // The take's clock starts after the capture started. Section times and the manifest's
        // startedAt are measured from this instant.
        val startedAt = System.currentTimeMillis()
        val manifest = RecordingManifest(
            displayName = displayName,
            startedAt = Instant.ofEpochMilli(startedAt).toString(),
            mode = "voice",
        )
        // The manifest is written before any audio exists, without endedAt, so a take cut off
        // abruptly still leaves a manifest behind.
        withContext(Dispatchers.IO) { Recordings.writeManifest(folder.toPath(), manifest) }
        // The first section starts at wall time 0 and audio position 0 and has no end; setPaused
        // and finalizeCapture close it.
        val activeRecording = ActiveRecording(
            displayName = displayName,
            folder = folder,
            capture = capture,
            manifest = manifest,
            startedAt = startedAt,
            segments = mutableListOf(AudioSegment(startedAtMs = 0L, startOffsetMs = 0L)),
        )
        this.activeRecording = activeRecording
        // Both jobs are stored on the take so stopCapture and stopAndWait can cancel them.
        activeRecording.captureJob = viewModelScope.launch { pollMeterLevel { capture.level } }
        activeRecording.transcribeJob = viewModelScope.launch { transcribeSegments(folder, startedAt, activeRecording) }
        // pausedMs starts at its default; setPaused adds each pause to it.
        setStatus(
            RecordingStatus.Recording(
                recordingId = displayName,
                startedAt = startedAt,
                paused = false,
                stats = RecordingSession.LiveStats(healthy = true),
                mode = RecordingMode.VOICE,
                request = null,
            ),
        )
        analyticsTracker.track(
            AnalyticsEvent.PLAN_RECORDING_STARTED,
            mapOf(AnalyticsKey.SOURCE to recordingSource(true, null)),
        )

    }

    /**
     * Toggles pause on a voice take: closes or opens the active section's
     * range so the sections skip the paused time.
     */
    private fun setPaused(recording: ActiveRecording, paused: Boolean) {
        // Acts only while the status is Recording and the pause flag actually changes, so a second
        // pause or resume does nothing.
        val status = _state.value.status as? RecordingStatus.Recording ?: return
        if (status.paused == paused) return
        if (paused) {
            // Capture is paused first, so positionMs below no longer moves. If the take started at
            // position 0 and paused at 8_000, the section becomes 0 to 8_000.
            recording.capture.pause()
            // Close the open section at the current capture position.
            recording.segments.removeLastOrNull()?.let { open ->
                recording.segments += open.copy(
                    endOffsetMs = recording.capture.positionMs,
                )
            }
        } else {
            // startedAtMs is wall time since the take began, startOffsetMs is the position in the
            // captured audio. Started at 10_000, resumed at 25_000 with 8_000 ms captured gives
            // 15_000 and 8_000. The position is read before capture resumes, so the new section
            // starts where the closed one ended.
            recording.segments += AudioSegment(
                startedAtMs = System.currentTimeMillis() - recording.startedAt,
                startOffsetMs = recording.capture.positionMs,
            )
            recording.capture.resume()
        }
        // Paused time adds up over cycles. Paused at 40_000 and resumed at 46_000 adds 6_000. A
        // missing pausedSince adds 0.
        val now = System.currentTimeMillis()
        setStatus(
            if (paused) {
                status.copy(
                    paused = true,
                    pausedSince = now,
                )
            } else {
                val pausedAt = status.pausedSince ?: now
                status.copy(
                    paused = false,
                    pausedSince = null,
                    pausedMs = status.pausedMs + (now - pausedAt),
                )
            },
        )
    }

    /**
     * Finalizes a take: flips the status to [RecordingStatus.Stopped] right away,
     * then stops capture, builds the recording and saves it in the background.
     */
    private fun finishRecording(recording: ActiveRecording) {
        // The field is cleared first, so a repeated stop or pause cannot reach the same take.
        // restoreAfterSave is false because the voice path never minimized the app.
        activeRecording = null
        setStatus(RecordingStatus.Stopped)
        viewModelScope.launch {
            val recorded = stopCapture(recording)
            saveRecording(
                recorded,
                request = null,
                message = if (recorded == null) "The voice recording could not be saved." else null,
                restoreAfterSave = false,
            )
        }
    }

    private suspend fun stopCapture(recording: ActiveRecording): Recording? {
        // The periodic manifest writer is cancelled and awaited before finalizeCapture runs on IO.
        recording.captureJob?.cancel()
        recording.transcribeJob?.cancelAndJoin()
        return withContext(Dispatchers.IO) { finalizeCapture(recording) }
    }

    /** Marks the view model cancelled and cancels any pending title resolution. */
    fun cancel() {
        // Cancels only the pending title resolution, if one is set.
        cancelled = true
        pendingTitle?.cancel()
    }


  // The id of the last recording saveRecording accepted. A later Stopped or Failed state for the
  // same id is ignored, so a recording is never saved twice.
  private var currentRecordingId: String? = null

  /** Set when the user skipped the in-flight narration transcription. */
  @Volatile
  private var transcriptionCancelled: Boolean = false

  /**
   * Transcribes the recording's voice narration. Returns a message for the user,
   * or null when there is nothing to report.
   */
  private suspend fun transcribeNarration(recording: Recording): String? {
    // A recording that already has a transcript returns without a status change or an analytics
    // event.
    if (recording.transcript != null) {
      return null
    }
    // The duration bucket is computed once and used for every outcome event below.
    val transcriptBucket = AnalyticsBuckets.bucket(recording.durationMs)
    if (!planRepository.hasAudio(recording)) {
      trackTranscriptionCompleted(
        durationBucket = transcriptBucket,
        result = "no_audio",
      )
      return "No microphone audio in this recording."
    }

    // The skip flag is reset for each new run, so an earlier transcribeLater does not turn this
    // run's cancellation into "skipped".
    transcriptionCancelled = false
    val projectId = recording.manifest.recordingId
    setStatus(RecordingStatus.Processing(projectId, "Transcribing what you said", null))
    // If a checklist download is running, this waits for it and shows its progress as a Processing
    // status.
    downloadModel { progress ->
      showModelDownload(projectId, progress)
    }

    // Silence is checked only for complete recordings. Without an audio entry in the manifest, the
    // file name falls back to audio.wav. A peak below 30 counts as silent.
    val isSilent = run {
      val audioFile = File(recording.dir.toFile(), recording.manifest.audio?.file ?: "audio.wav")
      !recording.isIncomplete && withContext(Dispatchers.IO) { JavaSoundAudioCapture.peakAmplitude(audioFile.toPath()) } < 30
    }

    if (isSilent) {
      setStatus(RecordingStatus.Idle)
      trackTranscriptionCompleted(
        durationBucket = transcriptBucket,
        result = "silent",
      )
      return "The narration is silent. ${microphoneHint(_state.value.downloadStatus.targetOperatingSystem)}"
    }

    // Holds the download outcome: null means ensureModel was never called, true means a download
    // was accepted, and false means it was declined. The catch blocks read it.
    var speechDownload: Boolean? = null
    return try {
      // ensureModel suspends in loadModel until the UI answers through completePendingLoad.
      planRepository.transcribe(
        recording,
        ensureModel = { model ->
          val downloaded = loadModel(model)
          speechDownload = downloaded
          if (downloaded) {
            logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_STARTED, "transcription")
          }
          downloaded
        },
        reportProgress = { stage, fraction ->
          showProcessing(projectId, stage, fraction)
        },
      )
      if (speechDownload == true) {
        logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_COMPLETED, "transcription")
      }
      trackTranscriptionCompleted(
        durationBucket = transcriptBucket,
        result = "ok",
      )
      null
    } catch (cancellation: CancellationException) {
      // After an interruption, the download counts as completed only if the model ended up
      // installed; otherwise it counts as cancelled.
      if (speechDownload == true) {
        logEvent(
          if (planRepository.isModelInstalled()) {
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
      // Cancellation is rethrown so the caller can tell a skipped transcription from a cancelled
      // scope.
      throw cancellation
    } catch (error: Exception) {
      logger.warn(error) { "Narration transcription failed for $projectId" }
      if (speechDownload == true) {
        logEvent(
          if (planRepository.isModelInstalled()) {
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
      // Every path returns to Idle. saveRecording sets its own final status afterwards.
      setStatus(RecordingStatus.Idle)
    }
  }

  /**
   * Persists a [recording], transcribes its voice narration, and opens it when the
   * project it was taken in is the current one. Completion is per recording, so a
   * recording that was already handled is passed over.
   */
  private fun saveRecording(
    recording: Recording?,
    request: ReRecordTarget?,
    message: String?,
    restoreAfterSave: Boolean = true,
  ) {
    // saveRecording is called from monitorRecording, one of sessionJobs. Cancelling them also
    // cancels that collector, while the save coroutine below is a fresh viewModelScope job that
    // keeps running.
    session = null
    sessionJobs.forEach(Job::cancel)
    if (restoreAfterSave) {
      _events.tryEmit(PlanEvent.RESTORE_APP)
    }
    // With no recording, the only outcome is a Failed status carrying the given message or a
    // default one.
    if (recording == null) {
      setStatus(RecordingStatus.Failed(message ?: "Recording failed."))
      return
    }
    val projectId = recording.manifest.recordingId
    // Duplicate guard: a second call for the same recording id ends here without analytics or a
    // second save.
    if (currentRecordingId == projectId) {
      return
    }
    currentRecordingId = projectId
    // The result is incomplete whenever a message was passed in, which covers a Failed session or
    // a voice take that could not be saved.
    analyticsTracker.track(
      AnalyticsEvent.PLAN_RECORDING_STOPPED,
      mapOf(
        AnalyticsKey.DURATION_BUCKET.withValue(AnalyticsBuckets.bucket(recording.durationMs)),
        AnalyticsKey.RESULT.withValue(if (message == null) "ok" else "incomplete"),
      ),
    )
    viewModelScope.launch {
      // Transcription runs as an async child so transcribeLater can cancel just this child. The
      // parent stays active and shows the skip note instead.
      val transcription = async { transcribeNarration(recording) }
      transcriptionResult = transcription
      val narrationDetail = try {
        transcription.await()
      } catch (error: CancellationException) {
        // If the save coroutine itself was cancelled, the cancellation is rethrown instead of
        // being shown as a skip.
        if (!isActive) {
          throw error
        }
        "Not transcribed yet: you skipped it. Choose Transcribe to turn what you said into text."
      } finally {
        transcriptionResult = null
      }
      // The folder the take started in wins over the current one. Nothing is linked or opened only
      // when neither one exists.
      val targetStore = activeProject ?: currentFolder() ?: return@launch
      val sidecarStore = PlanStore(targetStore)
      // A recording made for a review step is linked into that step and opened through its review.
      val linkedRecordingId = if (request != null && sidecarStore.hasReview(request.recordingId)) {
        // Two review writes. The source step gets reRecordedBy set to the new id, and the new
        // recording's review gets refines set. For step s2 of rec_A, that text is "step s2 of
        // rec_A".
        sidecarStore.saveReview(
          sidecarStore.getReview(request.recordingId)
            .with(request.stepId) { step ->
              step.copy(reRecordedBy = projectId)
            },
        )
        sidecarStore.saveReview(
          sidecarStore.getReview(projectId).copy(
            refines = "step ${request.stepId} of ${request.recordingId}",
          ),
        )
        request.recordingId
      } else {
        projectId
      }
      // This overrides the Idle that transcribeNarration left, so a recording saved with a message
      // ends as Failed.
      setStatus(
        if (message != null) {
          RecordingStatus.Failed(message)
        } else {
          RecordingStatus.Idle
        },
      )
      // The recording opens only when its project is still the current one. Otherwise a message
      // names the folder it was saved in.
      if (isCurrentFolder(targetStore)) {
        openRecording(linkedRecordingId, narrationDetail, showRecordings = false)
        _state.update { it.copy(transcriptionRecordingId = linkedRecordingId) }
        _events.tryEmit(PlanEvent.RECORDING_READY)
      } else {
        setMessage(
          "Your recording was saved in the project it was started in (" +
            "${targetStore.directory.name}). Open that project to review it.",
        )
      }
      // The list is refreshed in both cases, so the new row appears.
      refreshFolderState()
    }
  }




  // Requires an open recording detail and an open project; otherwise the call does nothing.
  fun transcribe() {
    val recording = _state.value.details ?: return
    val folder = currentFolder() ?: return
    viewModelScope.launch {
      // Persist the pending capture into the folder off the main thread, then
      // transcribe it.
      val captured = withContext(Dispatchers.IO) {
        // Reloads the recording from disk, so the transcript check in transcribeNarration sees the
        // current state.
        folder.load().getRecording(recording.recordingId)
      }
      val transcription = async { transcribeNarration(captured) }
      transcriptionResult = transcription
      val transcript = try {
        transcription.await()
      } catch (cancelled: CancellationException) {
        // Only the transcription itself was cancelled: show the placeholder text.
        if (!currentCoroutineContext().isActive) throw cancelled
        // Same text as the skip note in saveRecording, shown when only the child was cancelled.
        FILL_IN_TRANSCRIPT
      } finally {
        transcriptionResult = null
      }
      // The result text goes in as the second argument. buildDetail keeps it as the note only
      // while the recording has no transcript; null on success shows no note.
      openRecording(recording.recordingId, transcript)
      // The list row shows the new moments and the transcript mark.
      refreshFolderState()
    }
  }

  private suspend fun loadModel(spec: com.quameren.recorder.audio.WhisperModelStore.ModelSpec): Boolean {
    val pending = CompletableDeferred<Boolean>()
    // Only one prompt is tracked at a time. Publishing modelSpec lets the UI ask the user about
    // the model.
    loadResult = pending
    _state.update { it.copy(modelSpec = spec) }
    return try {
      pending.await()
    } finally {
      // The prompt is cleared on every exit, including cancellation, so a stale dialog never stays
      // open.
      _state.update { it.copy(modelSpec = null) }
      loadResult = null
    }
  }

  // Does nothing when nothing is pending. After the first value, CompletableDeferred ignores any
  // later complete calls.
  fun completePendingLoad(value: Boolean) {
    val pending = loadResult
    if (pending != null) {
      pending.complete(value)
    }
  }

  /**
   * Polls the state every [pollDelayMs]. While no recording is pending and the
   * status is idle or failed, permissions are refreshed once, and again whenever
   * screen capture is not granted yet and recording is allowed.
   */
  suspend fun monitorState() {
    // Makes the first idle pass refresh permissions even when screen capture is granted.
    var attempted = false
    // With the defaults this polls once a second. For example, when idle and canRecord is true,
    // permissions are refreshed once; when canRecord is false and recording is allowed, they are
    // refreshed on every pass.
    while (coroutineContext.isActive) {
      val snapshot = _state.value
      val idle = snapshot.pendingRecordingId == null &&
        (snapshot.status is RecordingStatus.Idle ||
          snapshot.status is RecordingStatus.Failed)
      // A null permission status also counts as reacquirable.
      val reacquirable = snapshot.downloadStatus.permissionStatus?.canRecord != true
      if (idle && (!attempted || (reacquirable && isRecordingAllowed()))) {
        refreshPermissions()
        attempted = true
      }
      delay(pollDelayMs)
    }
  }

  fun startMonitoring() {
    // A single refresh, not the polling loop in monitorState.
    viewModelScope.launch { refreshPermissions() }
  }


    // Serializes refreshPermissions, so refreshes from starting, polling, permission requests and
    // downloads cannot interleave their state writes.
    private val checkMutex = Mutex()

    // Re-checks recording permissions and speech setup, then publishes the result into the state.
    private suspend fun refreshPermissions(platform: RecorderPlatform? = null): DownloadStatus = checkMutex.withLock {
        // If the platform check fails, the previous operating system and grantable permissions are
        // kept, the permission status becomes null and the error text is stored.
        var error: String? = null
        var resolvedOperatingSystem = _state.value.downloadStatus.targetOperatingSystem
        var resolvedGrantablePermissions = _state.value.downloadStatus.grantablePermissions
        val status = try {
            val target = platform ?: platformProvider()
            resolvedOperatingSystem = OperatingSystem.from(target.platformName)
            resolvedGrantablePermissions = target.grantablePermissions
            target.checkPermissions()
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            error = when (cause) {
                is UnsupportedPlatformException -> "Recording works on macOS and Windows; it is not available on this system yet."
                else -> cause.message ?: "Recording permissions could not be checked."
            }
            null
        }
        // modelReady is null when the check throws or returns null; restorePendingState then
        // treats the model as not ready.
        val modelReady = withContext(Dispatchers.IO) { runCatching { modelReadyCheck() }.getOrNull() }
        var speechError: String? = null
        // A failed speech check reports both speech recognition and the microphone as not
        // authorized and stores the error text.
        val (speechAuthorized, micAuthorized) = try {
            withContext(Dispatchers.IO) {
                permissionChecker.speechRecognitionAuthorized() to permissionChecker.microphoneAuthorized()
            }
        } catch (cause: CancellationException) {
            throw cause
        } catch (cause: Exception) {
            speechError = "Speech setup could not be checked: " + (cause.message ?: "Try again.")
            false to false
        }
        // All results land in one atomic update, so the UI never sees half of a refresh.
        _state.update { value ->
            value.copy(
                downloadStatus = value.downloadStatus.copy(
                    refreshed = true,
                    permissionStatus = status,
                    permissionError = error,
                    speechError = speechError,
                    speechRecognitionAuthorized = speechAuthorized,
                    microphoneAuthorized = micAuthorized,
                    targetOperatingSystem = resolvedOperatingSystem,
                    grantablePermissions = resolvedGrantablePermissions,
                    speechModelReady = modelReady,
                ),
            )
        }
        // Returns the download status as read after the update; startRecording checks this value
        // against its checklist.
        _state.value.downloadStatus
    }


    private var sessionJob: Job? = null
    private var permissionJob: Job? = null
    private var downloadJob: Deferred<Unit>? = null

    fun requestPermission(type: RecordingPermission) {
        val currentStatus = _state.value.status
        // Only one request runs at a time, and requests are accepted only from Idle or Failed.
        if (permissionJob?.isActive == true) {
            return
        }
        // Permission requests are accepted only while no recording is starting or running.
        if (currentStatus !is RecordingStatus.Idle &&
            currentStatus !is RecordingStatus.Failed
        ) {
            return
        }

        // The requested type is published so the UI can mark which permission is being asked for.
        _state.update { it.copy(downloadStatus = it.downloadStatus.copy(requestingPermissionType = type)) }

        permissionJob = viewModelScope.launch {
            try {
                val status = platformProvider().requestPermission(type)
                // If the permission is still not granted after the request, the system settings
                // pane opens.
                if (!type.isGranted(status)) {
                    openPermissionSettings(type)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                setMessage(e.message ?: "Permission could not be requested. Open your system's privacy settings and try again.")
            } finally {
                // The requesting marker is cleared on every exit, including cancellation.
                _state.update { it.copy(downloadStatus = it.downloadStatus.copy(requestingPermissionType = null)) }
            }
            // Runs after a success or a caught error, but not after cancellation, because the
            // rethrow skips it.
            refreshPermissions()
        }
    }

    /**
     * Opens the OS privacy settings pane for the given permission.
     */
    fun openPermissionSettings(permission: RecordingPermission) {
        // Every operating system other than WINDOWS gets the macOS open command and settings URL.
        val isWindows = _state.value.downloadStatus.targetOperatingSystem == OperatingSystem.WINDOWS
        val command = if (isWindows) {
            listOf("explorer.exe", permission.windowsSettingsUri)
        } else {
            listOf(
                "open",
                "x-apple.systempreferences:com.apple.preference.security?${permission.settingsPane}",
            )
        }
        // The started process is not awaited; a message is shown only if the launch itself throws.
        runCatching { ProcessBuilder(command).start() }
            .onFailure {
                setMessage(
                    if (isWindows) {
                        "Open Settings → Privacy & security → Microphone and turn on " +
                            "\"Let desktop apps access your microphone\"."
                    } else {
                        "Open System Settings → Privacy & Security to update recording permissions."
                    },
                )
            }
    }

    fun retryPermission() {
        // Puts the status back to Idle so starting and permission requests are accepted again.
        setStatus(RecordingStatus.Idle)
    }

    fun restorePendingState() {
        // Returns when a download is already running or the model is known to be ready. An unknown
        // (null) readiness still starts a download.
        if (downloadJob?.isActive == true) return
        if (_state.value.downloadStatus.speechModelReady == true) return
        startSpeechModelDownload()
    }

    fun cancelDownload() {
        downloadJob?.cancel()
    }

    private fun logEvent(event: AnalyticsEvent, source: String) {
        analyticsTracker.track(event, mapOf(AnalyticsKey.SOURCE.withValue(source)))
    }

    private fun startSpeechModelDownload() {
        // Progress starts at 0 so the UI shows a download before the first callback arrives.
        _state.update {
            it.copy(
                progress = 0f,
                downloadError = null,
            )
        }
        logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_STARTED, "checklist")

        // async rather than launch, so downloadModel can await this job while transcribing.
        downloadJob = viewModelScope.async(Dispatchers.IO) {
            try {
                var lastPct = -1
                planRepository.modelSetup.runWithProgress { progress ->
                    // Publishes progress only when it moves by at least half a percent.
                    val pct = ((progress ?: 0f) * 200).toInt()
                    if (pct != lastPct) {
                        lastPct = pct
                        _state.update {
                            it.copy(
                                progress = progress,
                            )
                        }
                    }
                }
                logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_COMPLETED, "checklist")
            } catch (e: CancellationException) {
                logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_CANCELLED, "checklist")
                throw e
            } catch (e: Exception) {
                logEvent(AnalyticsEvent.SPEECH_MODEL_DOWNLOAD_FAILED, "checklist")
                // The failure is reported and swallowed, so an awaiting downloadModel returns
                // normally.
                setMessage("The speech model download failed: ${e.message ?: "Try again."}")
            } finally {
                // Progress goes back to null on every exit, which ends the progress display.
                _state.update {
                    it.copy(
                        progress = null,
                    )
                }
            }
            // Updates speechModelReady after the download. It is skipped when the download is
            // cancelled.
            refreshPermissions()
        }
    }




    /** Waits for a running speech model download, reporting its progress meanwhile. */
    private suspend fun downloadModel(onProgress: (Float?) -> Unit) {
        // Returns at once when no download is running. While waiting, every state change forwards
        // its progress, and the collector is always cancelled at the end.
        downloadJob?.takeIf { it.isActive }?.let { job ->
            val collect = viewModelScope.launch { _state.collect { onProgress(it.progress) } }
            try { job.await() } catch (cancel: CancellationException) { throw cancel } catch (error: Exception) {
            setMessage("The speech model download failed: ${error.message}")
            } finally { collect.cancel() }
        }
    }

    /** Opens the saved-recordings section, dropping any open detail. */
    fun openRecordings() {
        // The open detail is dropped before the screen switch.
        clearSelection()
        _events.tryEmit(PlanEvent.RECORDINGS_SCREEN)
    }

    fun openPlan() {
        _events.tryEmit(PlanEvent.PLAN_SCREEN)
    }

    /** Opens a recording; [position] also selects the last moment at or before it. */
    fun openRecording(id: String, pendingId: String? = null, position: Long? = null, showRecordings: Boolean = true) {
        val folder = currentFolder() ?: return
        if (showRecordings) {
            _events.tryEmit(PlanEvent.RECORDINGS_SCREEN)
            _state.update { it.copy(message = null) }
        }
        viewModelScope.launch {
            // When no text is passed, the note already shown for this same recording is kept.
            val priorPendingText = _state.value.details?.takeIf { it.recordingId == id }?.note
            val details = withContext(Dispatchers.IO) {
                // Any failure while loading or building the detail becomes null, and the user sees
                // an error message.
                runCatching { buildDetail(folder.load(), id, pendingId ?: priorPendingText) }.getOrNull()
            }
            if (details == null) {
                setMessage("That recording could not be opened.")
                return@launch
            }
            // The result is dropped if the folder changed meanwhile.
            if (!isCurrentFolder(folder)) return@launch
            if (details.incomplete) {
                // Recovery runs after the detail was built, so the details shown here still carry
                // the incomplete flag.
                withContext(Dispatchers.IO) { folder.recoverRecording(id) }
            }
            val selectedMomentId = position?.let {
                // With moments at t 0, 5000 and 12000, position 7000 selects the one at 5000. A
                // position before every moment selects the first, and a null position selects
                // none.
                details.moments.lastOrNull { moment -> moment.t <= it }?.id ?: details.moments.firstOrNull()?.id
            }
            // lastSelectedId is cleared when it matches the recording being opened.
            _state.update { current ->
                current.copy(
                    details = details.copy(focusMomentId = selectedMomentId),
                    lastSelectedId = current.lastSelectedId?.takeIf { it != id },
                )
            }
        }
    }

    private fun buildDetail(store: PlanStore, id: String, pendingText: String?): PlanRecordingView {
        val recording = store.getRecording(id)
        val moments = MomentBuilder.build(store.sourceFor(recording), recording.events)
        val imagesDirectory = recording.dir.resolve("frames").toFile()
        // hasAudio requires both repository support and no audio error in the manifest. note is
        // kept only while the recording has no transcript.
        return PlanRecordingView(
            recordingId = id,
            moments = moments,
            framesDir = imagesDirectory,
            durationMs = recording.durationMs,
            startedAt = runCatching { Instant.parse(recording.manifest.startedAt) }.getOrNull(),
            voiceOnly = recording.manifest.platform == "voice",
            hasAudio = planRepository.supports(recording) && recording.manifest.audio?.error == null,
            hasTranscript = recording.transcript != null,
            note = pendingText?.takeIf { recording.transcript == null },
            incomplete = recording.isIncomplete,
        )
    }

    /** Closes the open recording detail. */
    fun clearSelection() {
        _state.update { it.copy(details = null) }
    }

    /** Deletes a saved recording. */
    fun deleteRecording(id: String) {
        val folder = currentFolder() ?: return
        // A recording that is being transcribed cannot be deleted.
        if ((_state.value.status as? RecordingStatus.Processing)?.recordingId == id) {
            setMessage("This recording is still being transcribed. Skip or wait for transcription, then delete it.")
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            // Runs on IO. refreshFolderState then starts its own reload in viewModelScope.
            folder.load().deleteRecording(id)
            refreshFolderState()
        }
    }

    /** Hides the recording hint and remembers that it was dismissed. */
    fun dismissRecordingHint() {
        // With no settingsRepository repository, the dismissal lasts only for this view model's state.
        settingsRepository?.putBoolean("plan.recording_hint_dismissed", true)
        _state.update { it.copy(recordingHintDismissed = true) }
    }

    /** Shows or hides the guide on the overview and remembers the choice. */
    fun setShowGuide(show: Boolean) {
        // An unchanged value skips the settings write.
        if (_state.value.showGuide == show) return
        settingsRepository?.putBoolean("plan.overview_shows_guide", show)
        _state.update { it.copy(showGuide = show) }
    }

    /** Records that the plan handoff was copied from [source]. */
    fun copyHandoff(source: String) {
        analyticsTracker.track(
            AnalyticsEvent.PLAN_HANDOFF_COPIED,
            mapOf(AnalyticsKey.SOURCE.of(source))
        )
    }




    private val mutex = Mutex()

    /**
     * Finds the first recording in the current project folder that never
     * finished (no `endedAt` / incomplete), has no output yet, was not dismissed
     * and is not the one being recorded right now, and offers it as pending.
     */
    fun refreshPendingRecording() {
        val folder = currentFolder() ?: return
        viewModelScope.launch(Dispatchers.IO) {
            val recordings = runCatching { folder.load().recordingManifests() }.getOrDefault(emptyList())
            // Pending means unfinished or incomplete, not dismissed, without a transcript file or
            // discard marker, and not the take now recording. A failed load gives an empty list,
            // which clears any pending id.
            val pending = recordings.firstOrNull { (id, manifest) ->
                (manifest.endedAt == null || manifest.incomplete) &&
                    !seenIds.contains(id) &&
                    !folder.transcriptFile(id).isFile &&
                    !folder.discardedMarker(id).isFile &&
                    id != (_state.value.status as? RecordingStatus.Recording)?.recordingId
            }
            _state.update { it.copy(pendingRecordingId = pending?.first) }
        }
    }

    fun reloadProject() {
        // For example, with the same root and a loaded project, the document text stays; after a
        // switch, the project fields are cleared until refreshFolderState fills them again.
        val folderPath = currentFolder()?.root?.absolutePath
        _state.update { current ->
            val cleared = current.copy(
                lastTranscript = null,
                pendingRecordingId = null,
                recorderError = null,
                agentActivity = null,
            )
            // Plan data already loaded for this folder is kept; anything else is reset.
            if (folderPath != null && current.hasActiveProject && current.activeFolderPath == folderPath) {
                cleared
            } else {
                cleared.copy(
                    documentText = null,
                    documentTimestamp = null,
                    hasActiveProject = false,
                    activeFolderPath = null,
                )
            }
        }
        refreshPendingRecording()
        refreshFolderState()
    }

    fun dismissPendingRecording() {
        _state.update { current ->
            current.pendingRecordingId?.let { seenIds.add(it) }
            current.copy(pendingRecordingId = null)
        }
    }

    fun dismissRecorderError() {
        _state.update { it.copy(recorderError = null) }
    }

    fun dismissNotice() {
        _state.update { it.copy(notice = null) }
    }

    private fun setRecorderError(message: String) {
        _state.update { it.copy(recorderError = message) }
    }

    private fun setStatus(status: RecordingStatus) {
        _state.update { it.copy(status = status) }
    }

    private fun isCurrentFolder(folder: ProjectFolderStore?): Boolean =
        currentFolder()?.root?.absolutePath == folder?.root?.absolutePath

    private fun currentFolder(): ProjectFolderStore? =
        store.currentProject()?.folderPath?.let { ProjectFolderStore(File(it)) }

    override fun onCleared() {
        // Releases the session and capture without saving them.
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
    ): RecordingStatus.Recording {
        // Paused time is carried over only for the same recording id; a new id starts again at 0.
        val previous = (_state.value.status as? RecordingStatus.Recording)
            ?.takeIf { it.recordingId == recordingId }
        val now = System.currentTimeMillis()
        val pausedSoFar = previous?.pausedMs ?: 0L
        // For example, paused at 30_000 and resumed at 34_000 with 2_000 already counted gives
        // pausedMs 6_000.
        val justResumed = if (!paused && previous?.paused == true) {
            now - (previous.pausedSince ?: now)
        } else {
            0L
        }
        // While the pause goes on, the original pausedSince is kept, so repeated Paused states do
        // not restart the clock.
        val pausedSince = if (paused) previous?.pausedSince ?: now else null
        return RecordingStatus.Recording(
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
        analyticsTracker.track(
            AnalyticsEvent.PLAN_TRANSCRIPTION_COMPLETED,
            mapOf(
                AnalyticsKey.RESULT.of(result),
                AnalyticsKey.DURATION_BUCKET.of(durationBucket),
            ),
        )
    }

    private fun showModelDownload(recordingId: String, progress: Float?) {
        setStatus(RecordingStatus.Processing(recordingId, "Downloading speech model", progress))
    }

    private fun permissionsGranted(): Boolean =
        runCatching { permissionChecker.isGranted() }.getOrDefault(false)

    private fun showProcessing(recordingId: String, label: String, progress: Float?) {
        setStatus(RecordingStatus.Processing(recordingId, label, progress))
    }

    private fun transcriptionFailedMessage(recordingId: String): Any = "Transcription failed for $recordingId"

    private fun setMessage(message: String?) {
        // A null message clears it.
        _state.update { it.copy(message = message) }
    }

    fun dismissMessage() {
        setMessage(null)
    }

    /** Hides the "recording ready" notice. */
    fun clearProgress() {
        // Clears the id that saveRecording set after opening a new recording.
        _state.update { it.copy(transcriptionRecordingId = null) }
    }

    /** Skips the running narration transcription; the recording opens without a transcript. */
    fun transcribeLater() {
        // The flag is set before the cancel, so transcribeNarration reports "skipped". Only the
        // async child is cancelled, not the save or transcribe coroutine.
        transcriptionCancelled = true
        transcriptionResult?.cancel()
    }

    /** The recordings of [folder], newest first. */
    private fun loadFolderSnapshot(folder: ProjectFolderStore): List<PlanRecordingSummary> =
        runCatching { folder.load().recordings() }.getOrDefault(emptyList())

    /** Rescans the open project's changes awaiting review into [PlanState.activity]. */
    private suspend fun maintainTranscription() {
        val overviewStore = projectOverviewStore ?: return
        val folder = currentFolder() ?: return
        // A failed or null rescan leaves activity unchanged, unlike refreshFolderState, which sets
        // scanError.
        val activity = runCatching { overviewStore.refreshOverview() }.getOrNull() ?: return
        if (isCurrentFolder(folder)) _state.update { it.copy(activity = activity) }
    }

    /** Ends [session]; its state flow hands the recording on through [monitorRecording]. */
    private suspend fun stopSessionAsync(session: RecordingSession) {
        // A failed stop is only logged. The status still follows the session's state flow.
        runCatching { session.stop() }
            .onFailure { logger.warn(it) { "The recording could not be stopped cleanly" } }
    }

    /** Mirrors the session's state into [PlanState.status] and saves the recording once it ends. */
    private suspend fun monitorRecording(
        session: RecordingSession,
        reRecord: ReRecordTarget?,
        recordingId: String,
        startedAt: Long,
    ) {
        // Collects until saveRecording cancels sessionJobs, which include this collector.
        session.state.collect { state ->
            when (state) {
                is RecordingSession.SessionState.Recording ->
                    setStatus(recordingStatus(recordingId, startedAt, RecordingMode.SCREEN, false, state.stats))
                is RecordingSession.SessionState.Paused ->
                    setStatus(recordingStatus(recordingId, startedAt, RecordingMode.SCREEN, true, state.stats))
                // Stopping shows Stopped before the recording arrives.
                RecordingSession.SessionState.Stopping -> setStatus(RecordingStatus.Stopped)
                is RecordingSession.SessionState.Stopped -> saveRecording(state.recording, reRecord, null)
                is RecordingSession.SessionState.Failed ->
                    saveRecording(state.recording, reRecord, state.error.message ?: "Recording failed.")
                // Idle (an abandoned session) leaves the last status in place.
                RecordingSession.SessionState.Idle -> Unit
            }
        }
    }

    /** Stops the recording when the platform's own stop control asks for it. */
    private suspend fun monitorRecordingState(session: RecordingSession) {
        // The stop runs in its own coroutine, outside the event collector.
        session.liveEvents.collect { event ->
            if (event is RecorderEvent.StopRequested) viewModelScope.launch { stopSessionAsync(session) }
        }
    }

    /**
     * Every 5 s, writes the voice take's audio sections into its manifest, so a take cut off
     * before it was stopped still maps its audio to session time.
     */
    private suspend fun transcribeSegments(folder: File, startedAt: Long, recording: ActiveRecording) {
        // The delay comes first, so the first write happens 5 seconds in. Each write carries only
        // the sections; the final length and endedAt are added by finalizeCapture.
        while (currentCoroutineContext().isActive) {
            delay(5_000L)
            // A snapshot, so the write uses a stable copy while pauses may still add sections.
            val segments = recording.segments.toList()
            withContext(Dispatchers.IO) {
                Recordings.writeManifest(
                    folder.toPath(),
                    recording.manifest.copy(audio = AudioInfo(segments = segments)),
                )
            }
        }
    }

    /**
     * Ends a voice take: stops the capture, closes its open section at the captured length and
     * writes the final manifest. Returns the reloaded recording, or null when that failed.
     */
    private fun finalizeCapture(recording: ActiveRecording): Recording? {
        // For example, sections 0 to 8_000 and one open from 8_000, with 20_000 ms captured, close
        // the last one at 20_000. A section already closed by a pause is kept as is.
        val result = recording.capture.stop()
        val segments = recording.segments.toMutableList()
        segments.removeLastOrNull()?.let { last ->
            segments += if (last.endOffsetMs == null) last.copy(endOffsetMs = result.durationMs) else last
        }
        // durationMs is wall time including pauses, while the audio's durationMs is the captured
        // length. A failed write or load returns null, which saveRecording reports.
        return runCatching {
            Recordings.writeManifest(
                recording.folder.toPath(),
                recording.manifest.copy(
                    endedAt = Instant.now().toString(),
                    durationMs = System.currentTimeMillis() - recording.startedAt,
                    audio = AudioInfo(segments = segments, durationMs = result.durationMs, error = result.error),
                ),
            )
            Recordings.load(recording.folder.toPath())
        }.getOrNull()
    }

    // State of one voice take. captureJob runs the meter and transcribeJob writes the manifest;
    // segments is the mutable list that setPaused changes.
    private class ActiveRecording(
        val displayName: String,
        val folder: File,
        val capture: AudioCapture,
        val manifest: RecordingManifest,
        val startedAt: Long,
        val segments: MutableList<AudioSegment>,
        var captureJob: Job? = null,
        var transcribeJob: Job? = null,
    )

    companion object {
        private val timestampFormatter: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

        /** 2 GB. */
        const val MIN_FREE_BYTES: Long = 2_000_000_000L

        /**
         * With the defaults, limits are checked every 10 seconds.
         */
        const val DISK_LIMIT_CHECK_INTERVAL_MS: Long = 10_000L
    // Shown in place of a transcript when the transcription was cancelled while
    // the launching coroutine stayed active.
    const val FILL_IN_TRANSCRIPT =
      "Not transcribed yet: you skipped it. Choose Transcribe to turn " +
        "what you said into text."

        private val RECORDING_ID_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")

        /**
         * The id is "rec_" plus the date and time to the second, and it also names the recording's
         * folder.
         */
        fun newRecordingId(time: LocalDateTime = LocalDateTime.now()): String =
            "rec_" + time.format(RECORDING_ID_FORMAT)

        /**
         * Every operating system other than WINDOWS gets the second text.
         */
        fun microphoneHint(os: OperatingSystem): String =
            if (os == OperatingSystem.WINDOWS) {
                "Check Settings \u2192 Privacy & security \u2192 Microphone: \"Microphone access\" and \"Let desktop apps access your microphone\" must be on, and the right input must be selected in Settings \u2192 System \u2192 Sound."
            } else {
                "Check System Settings \u2192 Privacy & Security \u2192 Microphone and allow Notewise, and that the right input is selected in Sound settings."
            }
    }
}
