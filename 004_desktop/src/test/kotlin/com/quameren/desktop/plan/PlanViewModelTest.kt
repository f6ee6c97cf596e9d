package com.quameren.desktop.plan

import androidx.compose.ui.renderComposeScene
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.redaction.ProjectPlanRepositoryImpl
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.ui.screens.overview.OverviewScreen
import com.quameren.recorder.PermissionStatus
import com.quameren.recorder.RecorderEvent
import com.quameren.recorder.RecorderPlatform
import com.quameren.recorder.Recordings
import com.quameren.recorder.audio.AudioCapture
import com.quameren.recorder.audio.Transcript
import com.quameren.recorder.platform.StubRecorderPlatform
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.Executors
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain

@OptIn(ExperimentalCoroutinesApi::class)
class PlanViewModelTest {
    private val parent: File = Files.createTempDirectory("ipek-plan-vm").toFile()
    private val manager = ProjectDatabaseManager()
    private val main = Executors.newSingleThreadExecutor().asCoroutineDispatcher()
    private var viewModel: PlanViewModel? = null

    /** The stand-in platform; a headless test run has no screen, so its permissions read as granted. */
    private val platform = object : RecorderPlatform by StubRecorderPlatform("linux") {
        override fun checkPermissions() = PermissionStatus(
            screenRecording = PermissionStatus.AUTHORIZED,
            accessibility = PermissionStatus.NOT_REQUIRED,
            inputMonitoring = PermissionStatus.NOT_REQUIRED,
            microphone = PermissionStatus.UNAVAILABLE,
        )
    }

    @BeforeTest
    fun setUp() {
        Dispatchers.setMain(main)
    }

    @AfterTest
    fun cleanUp() {
        viewModel?.release()
        Dispatchers.resetMain()
        main.close()
        manager.closeAll()
        parent.deleteRecursively()
    }

    private fun openProject(open: Boolean = true, name: String = "Alpha"): Pair<ProjectRepositoryImpl, Project> = runBlocking {
        val projects = ProjectRepositoryImpl(
            preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
            databaseManager = manager,
            projectGuardFactory = { AutoCloseable {} },
            deletionAction = {},
        )
        val project = projects.createProject(name, parent.absolutePath).getOrThrow()
        if (open) projects.openProject(project.id)
        projects to project
    }

    private fun viewModel(
        projects: ProjectRepositoryImpl,
        planStore: ProjectPlanStore? = null,
        recorderPlatform: RecorderPlatform = platform,
        maxRecordingMs: Long = 5_400_000L,
        capture: () -> AudioCapture = { com.quameren.recorder.audio.JavaSoundAudioCapture() },
        microphone: Boolean = false,
    ) = PlanViewModel(
        projectRepository = projects,
        projectPlanStore = planStore,
        planRepository = PlanRepository(File(parent, "models")),
        platformProvider = { recorderPlatform },
        countdownSeconds = 0,
        maxRecordingMs = maxRecordingMs,
        minFreeBytes = 0L,
        checkIntervalMs = 50L,
        audioCaptureFactory = capture,
        permissionChecker = object : SpeechPermissionChecker {
            override fun speechRecognitionAuthorized() = true
            override fun microphoneAuthorized() = microphone
        },
    ).also { viewModel = it }

    private fun awaitState(what: String, condition: (PlanState) -> Boolean): PlanState {
        val deadline = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < deadline) {
            viewModel!!.state.value.takeIf(condition)?.let { return it }
            Thread.sleep(20)
        }
        fail("Timed out waiting for $what; state: ${viewModel!!.state.value}")
    }

    @Test
    fun `a recording begun, paused and stopped on the stand-in platform is saved as a folder and opened`() {
        val (projects, project) = openProject()
        val vm = viewModel(projects)

        vm.startRecording()
        val recording = awaitState("recording") { it.status is RecordingStatus.Recording }.status as RecordingStatus.Recording
        assertEquals(RecordingMode.SCREEN, recording.mode)
        vm.pauseRecording()
        awaitState("pause") { (it.status as? RecordingStatus.Recording)?.paused == true }
        vm.resumeRecording()
        awaitState("resume") { (it.status as? RecordingStatus.Recording)?.paused == false }
        vm.stopRecording()

        val opened = awaitState("the saved recording") { it.details != null && it.recordings.isNotEmpty() }
        assertEquals(recording.recordingId, opened.details!!.recordingId)
        assertEquals(RecordingStatus.Idle, opened.status)
        assertEquals(recording.recordingId, opened.transcriptionRecordingId)
        assertEquals(listOf(recording.recordingId), opened.recordings.map { it.recordingId })

        val dir = PlanStorage(File(project.folderPath)).planDirectory(recording.recordingId)
        assertTrue(File(dir, Recordings.MANIFEST_FILE).isFile)
        assertTrue(File(dir, Recordings.EVENTS_FILE).isFile)
        val saved = Recordings.load(dir.toPath())
        assertFalse(saved.isIncomplete)
        assertEquals("linux", saved.manifest.platform)
        // The pause and the resume are in the event log; the microphone is missing, so no audio.
        assertEquals(
            listOf(RecorderEvent.Pause::class, RecorderEvent.Resume::class),
            saved.events.map { it::class },
        )
        assertEquals(null, saved.manifest.audio)
    }

    @Test
    fun `re-recording a step links the new recording into the reviewed plan and keeps it off the list`() {
        val (projects, project) = openProject()
        val storage = PlanStorage(File(project.folderPath))
        val source = storage.ensurePlanDirectory("first")
        File(source, Recordings.MANIFEST_FILE).writeText(
            """{"id":"first","startedAt":"2026-01-01T10:00:00Z","endedAt":"2026-01-01T10:00:09Z","durationMs":9000}""",
        )
        File(source, Recordings.EVENTS_FILE).writeText(
            listOf("Open", "Save", "Close").mapIndexed { i, label ->
                """{"type":"click","t":${(i + 1) * 2000},"x":10,"y":20,"target":{"label":"$label","role":"button"}}"""
            }.joinToString("\n"),
        )
        val store = ProjectFolderStore(File(project.folderPath)).load()
        val (open, save, close) = store.sourceFor(store.getRecording("first")).steps
        val vm = viewModel(projects)

        vm.startRecording(ReRecordTarget("first", save.id))
        val recording = awaitState("recording") { it.status is RecordingStatus.Recording }.status as RecordingStatus.Recording
        vm.stopRecording()
        val opened = awaitState("the source recording reopened") { it.details?.recordingId == "first" }

        val redo = recording.recordingId
        assertEquals(redo, store.getReview("first").review(save.id).reRecordedBy)
        assertEquals("step ${save.id} of first", store.getReview(redo).refines)
        assertEquals(mapOf("reRecordOf" to "first", "reRecordStep" to save.id), store.getRecording(redo).manifest.labels)
        // The re-recording holds no steps, so the plan is the source without the re-recorded step.
        val plan = store.buildPlan("first")
        assertEquals(listOf(open.id, close.id), plan.map { it.stepId })
        assertEquals(listOf(1, 2), plan.map { it.number })
        assertEquals(listOf("first"), opened.recordings.map { it.recordingId })
        assertNotNull(opened.details)
    }

    @Test
    fun `the project document saved through the plan store shows on the overview`() {
        val (projects, _) = openProject()
        val planStore = ProjectPlanStore(ProjectPlanRepositoryImpl(projects, manager), NoopAnalytics, projects)
        val document = "## Overview\nInvoices are filed every Monday by [Totals](ipek://workflow/w1).\n\n## Open questions\n- Which folder?\n\n" +
            "## Notes\n- **Heard** in [the call](ipek://recording/r1?t=2000), see [Sales](ipek://dashboard/d1)."
        runBlocking {
            planStore.withLock { savePlan(document) }
            // An unchanged document is not written again.
            planStore.withLock { savePlan(document) }
        }
        assertEquals(1L, planStore.revisions.value)

        val vm = viewModel(projects, planStore)
        val shown = awaitState("the document") { it.documentText != null }
        assertEquals(document, shown.documentText)
        assertNotNull(shown.documentTimestamp)
        assertTrue(shown.hasActiveProject)
        // The Overview draws the document's Markdown, links included, with Details expanded.
        vm.setPowerSaving(true)
        renderComposeScene(800, 1600) { OverviewScreen(vm) }

        runBlocking { planStore.withLock { deletePlan() } }
        vm.refreshFolderState()
        awaitState("the document removed") { it.documentText == null }
        assertEquals(2L, planStore.revisions.value)
    }

    @Test
    fun `a document saved while the overview is open shows at once`() {
        val (projects, _) = openProject()
        val planStore = ProjectPlanStore(ProjectPlanRepositoryImpl(projects, manager), NoopAnalytics, projects)
        val vm = viewModel(projects, planStore)
        awaitState("the open project") { it.hasActiveProject }
        // Without a document the Overview draws the start guide.
        renderComposeScene(800, 1600) { OverviewScreen(vm) }

        runBlocking { planStore.withLock { savePlan("## Overview\nImported plan") } }
        awaitState("the saved document") { it.documentText == "## Overview\nImported plan" }
    }

    @Test
    fun `a transcription shows on the recording's row at once`() {
        val (projects, project) = openProject()
        val dir = PlanStorage(File(project.folderPath)).ensurePlanDirectory("first")
        File(dir, Recordings.MANIFEST_FILE).writeText("""{"id":"first","startedAt":"2026-01-01T10:00:00Z","endedAt":"2026-01-01T10:00:09Z","durationMs":9000}""")
        val vm = viewModel(projects)
        awaitState("the recording listed") { it.recordings.isNotEmpty() }
        vm.openRecording("first", showRecordings = false)
        awaitState("the recording opened") { it.details != null }

        // The transcript is already there, so Transcribe has nothing left to run but the refresh.
        Recordings.writeTranscript(dir.toPath(), Transcript(listOf(Transcript.Segment(500, 1500, "open the file"))))
        vm.transcribe()
        awaitState("the row marked transcribed") { it.recordings.single().hasTranscript }
    }

    @Test
    fun `recording does not start without an open project or while the setup is incomplete`() {
        val (closed, _) = openProject(open = false, name = "Closed")
        viewModel(closed).startRecording()
        awaitState("the no-project message") { it.message == "Open a project before recording." }
        viewModel!!.release()

        // Headless, the stand-in reports screen capture unavailable, so the checklist is incomplete.
        val (projects, project) = openProject()
        viewModel(projects, recorderPlatform = StubRecorderPlatform("linux")).startRecording()
        val refused = awaitState("the checklist message") {
            it.message == "Complete the recording setup checklist before recording."
        }
        assertEquals(RecordingStatus.Idle, refused.status)
        assertTrue(refused.downloadStatus.refreshed)
        assertFalse(refused.downloadStatus.isComplete(screen = true))
        assertTrue(PlanStorage(File(project.folderPath)).recordingsDirectory().listFiles().isNullOrEmpty())
    }

    @Test
    fun `a recording that reaches the time limit stops and is saved by itself`() {
        val (projects, _) = openProject()
        viewModel(projects, maxRecordingMs = 300L).startRecording()
        awaitState("recording") { it.status is RecordingStatus.Recording }
        val stopped = awaitState("the saved recording") { it.details != null }
        assertEquals("Recording stopped after 0 minutes. Start a new recording to continue.", stopped.message)
        assertFalse(Recordings.load(stopped.details!!.framesDir.toPath().parent).isIncomplete)
    }

    @Test
    fun `quitting during a voice-only take stops the microphone at once`() {
        val (projects, _) = openProject()
        val capture = ClockCapture()
        val vm = viewModel(projects, capture = { capture }, microphone = true)
        vm.setScreenEnabled(false)
        vm.startRecording()
        awaitState("voice take") { it.status is RecordingStatus.Recording }

        val quitAt = System.currentTimeMillis()
        vm.stopAndWait()
        assertTrue(System.currentTimeMillis() - quitAt < 2_000, "the quit waited out the stop timeout")
        val captured = capture.positionMs
        Thread.sleep(100)
        assertEquals(captured, capture.positionMs, "the microphone still records")
    }

    /** Microphone input as a clock: the captured length grows with wall time while not paused. */
    private class ClockCapture : AudioCapture {
        private var path: Path? = null
        private var runningSince = 0L
        private var captured = 0L
        private var stopped: AudioCapture.StopResult? = null

        override fun start(path: Path): Boolean {
            this.path = path
            Files.write(path, ByteArray(44))
            runningSince = System.currentTimeMillis()
            return true
        }

        override fun stop(): AudioCapture.StopResult =
            stopped ?: AudioCapture.StopResult(positionMs, null).also { pause(); stopped = it }

        override fun pause() {
            if (runningSince > 0) captured += System.currentTimeMillis() - runningSince
            runningSince = 0
        }

        override fun resume() {
            runningSince = System.currentTimeMillis()
        }

        override val positionMs: Long
            get() = captured + if (runningSince > 0) System.currentTimeMillis() - runningSince else 0

        override val level: Float get() = 0.5f
        override val error: String? get() = null
    }

    @Test
    fun `a voice-only take keeps its audio sections across a pause`() {
        val (projects, project) = openProject()
        val vm = viewModel(projects, capture = { ClockCapture() }, microphone = true)
        vm.setScreenEnabled(false)
        vm.startRecording()
        val take = awaitState("voice take") { it.status is RecordingStatus.Recording }.status as RecordingStatus.Recording
        assertEquals(RecordingMode.VOICE, take.mode)
        Thread.sleep(100)
        vm.pauseRecording()
        awaitState("pause") { (it.status as? RecordingStatus.Recording)?.pausedSince != null }
        Thread.sleep(300)
        vm.resumeRecording()
        val resumed = awaitState("resume") { (it.status as? RecordingStatus.Recording)?.paused == false }
        assertTrue((resumed.status as RecordingStatus.Recording).pausedMs >= 150)
        Thread.sleep(100)
        vm.stopRecording()
        awaitState("the saved take") { it.details != null }

        val saved = Recordings.load(PlanStorage(File(project.folderPath)).planDirectory(take.recordingId).toPath())
        assertEquals("voice", saved.manifest.platform)
        assertFalse(saved.isIncomplete)
        val (first, second) = saved.manifest.audio!!.segments
        // The second section starts in the WAV where the first ended and later in session time.
        assertEquals(first.endOffsetMs, second.startOffsetMs)
        assertTrue(second.startedAtMs - first.endOffsetMs!! >= 150)
        assertEquals(saved.manifest.audio!!.durationMs, second.endOffsetMs)
    }
}
