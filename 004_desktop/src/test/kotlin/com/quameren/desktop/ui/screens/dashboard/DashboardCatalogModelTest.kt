package com.quameren.desktop.ui.screens.dashboard

import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.domain.models.Project
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The Dashboard screen's tabs over a project's catalog. */
class DashboardCatalogModelTest {
    private val root: File = Files.createTempDirectory("ipek-dashboard-tabs").toFile()
    private val project = Project(id = "p1", name = "Shop", folderPath = File(root, "project").apply { mkdirs() }.path)
    private val model = DashboardCatalogModel(project, appDataDirectory = File(root, "appdata"))

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    private fun titles() = runBlocking { model.load() }.first.map { it.title }

    @Test
    fun `a tab is created, renamed and deleted with its folder, and the prompt names it`() {
        assertEquals(listOf("Run health"), titles())
        val first = model.create(nextDashboardName(runBlocking { model.load() }.first)).getOrThrow()
        val second = model.create(nextDashboardName(runBlocking { model.load() }.first)).getOrThrow()
        assertEquals(listOf("Run health", "Dashboard", "Dashboard 2"), titles())

        assertEquals("Sales", model.rename(first.id, "Sales").getOrThrow().title)
        assertTrue(model.rename(first.id, "   ").isFailure)
        assertEquals(listOf("Run health", "Sales", "Dashboard 2"), titles())
        val prompt = model.promptFor(runBlocking { model.load() }.first.first { it.id == first.id })
        assertTrue("'Sales' dashboard (dashboardId: ${first.id})" in prompt, prompt)
        assertTrue("build a new dashboard" in model.promptFor(runBlocking { model.load() }.first.first()))

        val store = DashboardStore(project.id, File(project.folderPath), null, second.id)
        store.createAuthoredSource(DashboardStore.starterSource())
        assertTrue(store.directory.isDirectory)
        model.delete(second.id).getOrThrow()
        assertEquals(listOf("Run health", "Sales"), titles())
        assertFalse(store.directory.exists())
        assertTrue(model.delete(second.id).isFailure)
    }

    @Test
    fun `Run health is only hidden, never as the last tab, and shown again`() {
        val refused = model.delete(DashboardCatalogModel.RUN_HEALTH_ID)
        assertTrue("only dashboard" in refused.exceptionOrNull()?.message.orEmpty(), refused.toString())
        assertEquals(listOf("Run health"), titles())

        model.create("Orders").getOrThrow()
        model.delete(DashboardCatalogModel.RUN_HEALTH_ID).getOrThrow()
        assertEquals(listOf("Orders"), titles())
        model.showRunHealth().getOrThrow()
        assertEquals(listOf("Run health", "Orders"), titles())
    }

    @Test
    fun `an unreadable catalog leaves Run health with the reason`() {
        File(project.folderPath, ".ipek").mkdirs()
        File(project.folderPath, ".ipek/dashboards.json").writeText("{ not json")
        val (tabs, error) = runBlocking { model.load() }
        assertEquals(listOf("run-health"), tabs.map { it.id })
        assertTrue(!error.isNullOrBlank())
        assertTrue(model.create("Orders").isFailure)
    }
}
