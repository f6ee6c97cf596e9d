package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerRuntimeManager
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.WorkflowRunCoordinator
import com.quameren.desktop.domain.usecases.builder.WorkflowRunner
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** The Project DB panel of the workflow manager on the open project's datastore.db. */
class ProjectDbPanelTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-wmvm-db").toFile()
    private val project = Project(id = "p1", name = "Project", folderPath = projectRoot.absolutePath)
    private val engine = WorkflowManagerEngine()
    private val workerTypes = engine.workerTypes
    private val executors = engine.executors
    private val databases = engine.databases
    private val coordinator = engine.coordinator
    private val store = ProjectDbStore()
    private val viewModel = engine.viewModel(appSettings = store)

    @AfterTest
    fun close() {
        viewModel.closeProject()
        // The release of the Project DB session runs in the view model's scope; let it finish.
        Thread.sleep(300)
        coordinator.close()
        databases.closeAll()
        runBlocking { store.closeAllSessions(5_000) }
        projectRoot.deleteRecursively()
    }

    private fun awaitPanel(what: String, condition: (ProjectDataState) -> Boolean): ProjectDataState {
        val deadline = System.currentTimeMillis() + 30_000
        while (System.currentTimeMillis() < deadline) {
            val state = viewModel.screenState.value
            if (condition(state)) return state
            Thread.sleep(20)
        }
        throw AssertionError("Timed out waiting for $what; panel: ${viewModel.screenState.value}")
    }

    @Test
    fun `the panel lists the worker tables of the project's datastore, pages a table and reads one value in part`() {
        val worker = RunSource2.WorkerSource("wf", "run", "node", "notes-worker", "acme.notes")
        runBlocking {
            store.runMigrations(projectRoot, worker, listOf(DatastoreMigration(1, "notes", "CREATE TABLE notes(id INTEGER PRIMARY KEY, body TEXT)")))
            store.executeWrite(projectRoot, worker, "INSERT INTO notes(body) VALUES (?)", listOf("quarterly numbers"))
            store.executeWrite(projectRoot, worker, "INSERT INTO notes(body) VALUES (?)", listOf(null))
        }

        viewModel.loadProject(project)
        val loaded = awaitPanel("the tables") { it.tablesByOwner.isNotEmpty() }
        assertEquals(mapOf("acme.notes" to listOf("notes")), loaded.tablesByOwner.mapValues { (_, tables) -> tables.map { it.name } })

        viewModel.selectProjectDbTable("notes")
        val page = awaitPanel("the first page") { it.page != null && !it.pageLoading }.page!!
        assertEquals(listOf("quarterly numbers", null), page.rows.map { it[1] })

        // The cell viewer reads from a zero-based offset; a NULL value has no text and no length.
        viewModel.openProjectDbCell("notes", "body", 1, 10)
        val cell = awaitPanel("the open cell") { it.openCell != null }.openCell!!
        assertEquals("numbers", cell.text)
        assertEquals(17L, cell.length)
        viewModel.openProjectDbCell("notes", "body", 2, 0)
        val empty = awaitPanel("the NULL cell") { it.openCell?.rowId == 2L }.openCell!!
        assertNull(empty.text)
        assertNull(empty.length)
        viewModel.closeProjectDbCell()
        awaitPanel("the closed cell") { it.openCell == null }
    }
}
