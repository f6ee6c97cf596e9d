package com.quameren.desktop.dashboard

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class DashboardCatalogTest {
    private val projectRoot: File = Files.createTempDirectory("ipek-dashboards").toFile()
    private var now = 1_000L
    private var nextId = 0
    private fun store() = DashboardCatalogStore(projectRoot, clock = { now }, idSource = { "id${nextId++}abcdef" })

    @AfterTest
    fun cleanUp() {
        projectRoot.deleteRecursively()
    }

    @Test
    fun `create, rename and delete dashboards`() {
        // A fresh project lists only the built-in Run health dashboard.
        assertEquals(listOf("run-health"), store().listVisibleDashboards().map { it.id })

        // The first dashboard takes over the hidden default entry.
        val first = store().createDashboard("  Weekly KPIs ")
        assertEquals("project-dashboard", first.id)
        assertEquals("Weekly KPIs", first.title)
        val second = store().createDashboard("Sales & Ops!")
        assertEquals("sales-ops-id0abcde", second.id)
        assertEquals(listOf("run-health", "project-dashboard", second.id), store().listVisibleDashboards().map { it.id })

        now = 2_000L
        val renamed = store().renameDashboard(second.id, "Pipeline")
        assertEquals("Pipeline", renamed.title)
        assertEquals(1_000L, renamed.createdAt)
        assertEquals(2_000L, renamed.updatedAt)
        assertEquals("Pipeline", store().findDashboard(second.id)?.title)

        assertTrue(store().deleteDashboard(second.id))
        assertNull(store().findDashboard(second.id))
        assertFalse(store().deleteDashboard(second.id))
        // Deleting the default dashboard hides it; creating again revives it with a new revision.
        assertTrue(store().deleteDashboard("project-dashboard"))
        assertEquals(listOf("run-health"), store().listVisibleDashboards().map { it.id })
        val revived = store().createDashboard("Again")
        assertEquals("project-dashboard", revived.id)
        assertTrue(revived.lifecycleRevision > first.lifecycleRevision)
    }

    @Test
    fun `the catalog refuses bad titles, the built-in dashboard and a sixth dashboard`() {
        assertFailsWith<IllegalArgumentException> { store().createDashboard("   ") }
        assertFailsWith<IllegalArgumentException> { store().createDashboard("x".repeat(61)) }
        assertFailsWith<IllegalArgumentException> { store().deleteDashboard("run-health") }
        assertFailsWith<IllegalArgumentException> { store().renameDashboard("missing", "Title") }
        repeat(5) { store().createDashboard("Board $it") }
        assertFailsWith<IllegalArgumentException> { store().createDashboard("One too many") }
        assertEquals(6, store().listVisibleDashboards().size)
    }

    @Test
    fun `a damaged catalog file is reported, not replaced`() {
        File(projectRoot, ".ipek").mkdirs()
        File(projectRoot, ".ipek/dashboards.json").writeText("{ not json")
        assertFailsWith<IllegalArgumentException> { store().listDashboards() }
        assertEquals("{ not json", File(projectRoot, ".ipek/dashboards.json").readText())
    }
}
