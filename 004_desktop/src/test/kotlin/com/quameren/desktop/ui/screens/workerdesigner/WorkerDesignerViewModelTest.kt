package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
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
import kotlin.test.assertNotNull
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

    private fun viewModel(): WorkerDesignerViewModel {
        val library = File(appData, "library")
        val packages = WorkerPluginPackageManager(
            ioDispatcher = dispatcher,
            workerLibraryDir = library,
            provenanceStore = WorkerProvenanceStore(library, dispatcher),
            appVersion = "1.0.0",
        )
        val manager = WorkerPluginManager(
            workerTypeRegistry = WorkerTypeRegistry(),
            executorRegistry = ExecutorRegistry(),
            schemaExtractor = WorkerPluginSchemaExtractor(),
            settings = PropertiesSettings(Properties()),
            packageManager = packages,
        )
        return WorkerDesignerViewModel(
            workerPluginManager = manager,
            workerPluginSourceManager = WorkerPluginSourceManager(dispatcher),
            workerPluginPackageManager = packages,
            workflowsProvider = { emptyList() },
            ioDispatcher = dispatcher,
        )
    }

    @Test
    fun `job 26 - a new worker source is created from its name, listed and selected`() = runTest(dispatcher) {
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
