package com.quameren.desktop.ui.screens.builder

import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.domain.models.Project
import com.quameren.workerplugin.sdk.datastore.DatastoreMigration
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The Project DB screen's owner reset: preview, confirmation by name, and a stale preview. */
class ProjectDataOwnerResetTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-owner-reset").toFile()
    private val project = Project(id = "p1", name = "Project", folderPath = projectRoot.absolutePath)
    private val engine = WorkflowManagerEngine()
    private val store = ProjectDbStore()
    private val viewModel = engine.viewModel(appSettings = store)
    private val worker = RunSource2.WorkerSource("wf", "run", "node", "notes-worker", "acme.notes")

    @AfterTest
    fun close() {
        viewModel.closeProject()
        Thread.sleep(300)
        engine.coordinator.close()
        engine.databases.closeAll()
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

    private fun openNotes() {
        runBlocking {
            store.runMigrations(projectRoot, worker, listOf(DatastoreMigration(1, "notes", "CREATE TABLE notes(id INTEGER PRIMARY KEY, body TEXT)")))
            store.executeWrite(projectRoot, worker, "INSERT INTO notes(body) VALUES (?)", listOf("first"))
        }
        viewModel.loadProject(project)
        awaitPanel("the tables") { it.tablesByOwner.isNotEmpty() }
        viewModel.selectProjectDbTable("notes")
        awaitPanel("the first page") { it.page != null && !it.pageLoading }
    }

    private fun preview(): ProjectDataState {
        val owner = assertNotNull(viewModel.projectDataResetTarget()?.owner)
        viewModel.previewProjectDataOwnerReset(owner)
        return awaitPanel("the reset preview") { it.resetPreview != null }
    }

    @Test
    fun `an owner reset drops the owner's tables only after the owner's name is typed`() {
        openNotes()
        val previewed = preview()
        assertEquals("acme.notes", previewed.resetPreview!!.owner)
        assertEquals(listOf("notes" to 1L), previewed.resetPreview!!.tables.map { it.name to it.rowCount })

        viewModel.applyProjectDataOwnerReset("notes")
        val refused = awaitPanel("the refusal") { it.message != null }
        assertTrue(refused.message!!.contains("acme.notes"), refused.message)
        assertEquals(listOf("notes"), refused.tablesByOwner["acme.notes"]?.map { it.name })
        assertNull(refused.resetPreview)

        viewModel.dismissProjectDataMessage()
        preview()
        viewModel.applyProjectDataOwnerReset("acme.notes")
        val done = awaitPanel("the reset") { it.receipt?.startsWith("Dropped") == true && !it.tablesLoading }
        assertTrue(done.receipt!!.startsWith("Dropped 1 table(s) owned by acme.notes"), done.receipt)
        awaitPanel("the reloaded tables") { it.tablesByOwner.isEmpty() && it.selectedTable == null }
    }

    @Test
    fun `a write after the preview makes the reset fail and keeps the tables`() {
        openNotes()
        preview()
        runBlocking { store.executeWrite(projectRoot, worker, "INSERT INTO notes(body) VALUES (?)", listOf("second")) }

        viewModel.applyProjectDataOwnerReset("acme.notes")
        val failed = awaitPanel("the revision failure") { it.message != null && it.busy == null }
        assertNull(failed.receipt)
        viewModel.refreshProjectDb()
        val reloaded = awaitPanel("the reloaded tables") { it.readId > failed.readId && !it.tablesLoading }
        assertEquals(listOf("notes"), reloaded.tablesByOwner["acme.notes"]?.map { it.name })
    }
}
