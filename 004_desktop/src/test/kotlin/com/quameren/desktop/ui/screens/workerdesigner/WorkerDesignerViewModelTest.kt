package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.usecases.workertest.FixtureStore
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRetentionPolicy
import com.quameren.desktop.domain.usecases.workertest.WorkerTestRunner
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.workerplugins.StampWorkerPackage
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestDispatcher
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain

@OptIn(ExperimentalCoroutinesApi::class)
class WorkerDesignerViewModelTest {
    private val appData: File = Files.createTempDirectory("worker-designer").toFile()
    private var previousAppData: String? = null
    private val dispatcher: TestDispatcher = StandardTestDispatcher()

    @BeforeTest
    fun setUp() {
        previousAppData = System.setProperty("ipek.appDataDir", appData.absolutePath)
        Dispatchers.setMain(dispatcher)
    }

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        appData.deleteRecursively()
    }

    private val library = File(appData, "library")
    private val packages = WorkerPluginPackageManager(
        ioDispatcher = dispatcher,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, dispatcher),
        appVersion = "1.0.0",
    )
    private val types = WorkerTypeRegistry()
    private val settings = PropertiesSettings(Properties())
    private val manager = WorkerPluginManager(
        workerTypeRegistry = types,
        executorRegistry = ExecutorRegistry(),
        schemaExtractor = WorkerPluginSchemaExtractor(),
        settings = settings,
        packageManager = packages,
    )

    private fun viewModel(testRunner: WorkerTestRunner? = null, fixtures: FixtureStore? = null) = WorkerDesignerViewModel(
        workerPluginManager = manager,
        workerPluginSourceManager = WorkerPluginSourceManager(dispatcher),
        workerPluginPackageManager = packages,
        workflowsProvider = { emptyList() },
        workerTestRunService = testRunner,
        workerTestFixtureStore = fixtures,
        ioDispatcher = dispatcher,
    )

    @Test
    fun `a new worker source is created from its name, listed and selected`() = runTest(dispatcher) {
        val vm = viewModel()
        vm.showNewPluginDialog()
        vm.updateNewPluginName("CSV Splitter")
        vm.confirmCreatePlugin()
        advanceUntilIdle()

        val state = vm.uiState.value
        assertFalse(state.sidebarState.showNewPluginDialog)
        assertEquals("csv-splitter", state.selectedPluginId)
        val folder = File(appData, "worker-sources/csv-splitter")
        assertTrue(File(folder, ".claude/metadata.json").isFile)
        assertEquals("rootProject.name = \"csv-splitter\"", File(folder, "settings.gradle.kts").readText())
        assertNotNull(state.currentSession)
        // The source comes from the worker template, ready to build.
        assertTrue(File(folder, "src/main/kotlin/Plugin.kt").readText().contains("id = \"csv-splitter\""))
        assertTrue(File(folder, "build.gradle.kts").isFile)
        assertEquals(File(folder, "src/main/kotlin/Plugin.kt").readText(), state.generatedWorkerPlugin?.workerPluginCode)
    }

    @Test
    fun `a selected source is built as it is now, not as its latest version was`() = runTest(dispatcher) {
        val vm = viewModel()
        vm.updateNewPluginName("Tagger")
        vm.confirmCreatePlugin()
        advanceUntilIdle()
        packages.createDraftVersion("tagger", "Tagger", "// first version", "// gradle", "first", null, "")
        File(appData, "worker-sources/tagger/src/main/kotlin/Plugin.kt").writeText("// edited since")

        vm.selectPlugin("tagger")
        advanceUntilIdle()

        val plugin = assertNotNull(vm.uiState.value.generatedWorkerPlugin)
        assertEquals("// edited since", plugin.workerPluginCode)
        assertEquals(1, plugin.versionNumber)
    }

    @Test
    fun `Build builds the source as it is on disk, with edits made after it was selected`() = runTest(dispatcher) {
        val vm = viewModel()
        vm.updateNewPluginName("Tagger")
        vm.confirmCreatePlugin()
        advanceUntilIdle()
        // The selected template builds; the edit on disk has no worker schema.
        File(appData, "worker-sources/tagger/src/main/kotlin/Plugin.kt").writeText("// edited after selecting")

        vm.buildAndInstallPlugin()

        val error = assertIs<BuildState.Error>(vm.uiState.value.buildState)
        assertTrue("parseable @WorkerPlugin schema" in error.message, error.message)
    }

    @Test
    fun `after a start the Test tab loads the installed version and offers its parameters`() = runTest(dispatcher) {
        StampWorkerPackage.install(packages, File(appData, "stamp-build"), 1)
        val runner = WorkerTestRunner(WorkerTestRetentionPolicy(), manager, types, settings, resolveProjectFolder = { null }, testsRoot = File(appData, "tests"))
        val vm = viewModel(runner)

        vm.selectPlugin(StampWorkerPackage.ID)
        advanceUntilIdle()

        val test = vm.uiState.value.testState
        assertEquals("${StampWorkerPackage.ID}@v1", test.targetRuntimeId)
        assertEquals(setOf("mark"), test.parameters.keys)
    }

    @Test
    fun `choosing another worker in the Test tab drops the first one's fixture and notice`() = runTest(dispatcher) {
        StampWorkerPackage.install(packages, File(appData, "stamp-build"), 1)
        val runner = WorkerTestRunner(WorkerTestRetentionPolicy(), manager, types, settings, resolveProjectFolder = { null }, testsRoot = File(appData, "tests"))
        val vm = viewModel(runner, FixtureStore(sourceDirResolver = { File(appData, "worker-sources/$it") }))
        vm.selectPlugin(StampWorkerPackage.ID)
        advanceUntilIdle()
        vm.saveTestFixture("case")
        advanceUntilIdle()
        assertEquals("case", vm.uiState.value.testState.selectedFixture)

        vm.updateNewPluginName("Tagger")
        vm.confirmCreatePlugin()
        advanceUntilIdle()

        val test = vm.uiState.value.testState
        assertNull(test.selectedFixture)
        assertNull(test.notice)
    }

    @Test
    fun `a blank or taken name creates nothing and keeps the dialog open with the error`() = runTest(dispatcher) {
        val vm = viewModel()
        vm.showNewPluginDialog()
        vm.updateNewPluginName("   ")
        vm.confirmCreatePlugin()
        advanceUntilIdle()
        assertTrue(vm.uiState.value.sidebarState.showNewPluginDialog)

        vm.updateNewPluginName("Tagger")
        vm.confirmCreatePlugin()
        advanceUntilIdle()
        vm.showNewPluginDialog()
        vm.updateNewPluginName("tagger")
        vm.confirmCreatePlugin()
        advanceUntilIdle()

        val state = vm.uiState.value
        assertTrue(state.sidebarState.showNewPluginDialog)
        assertEquals("Failed to create worker source: Plugin 'tagger' already exists", state.error)
    }
}
