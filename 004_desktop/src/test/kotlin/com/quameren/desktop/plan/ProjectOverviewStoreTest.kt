package com.quameren.desktop.plan

import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class ProjectOverviewStoreTest {
    private val parent: File = Files.createTempDirectory("ipek-overview").toFile()
    private val manager = ProjectDatabaseManager()

    @AfterTest
    fun cleanUp() {
        manager.closeAll()
        parent.deleteRecursively()
    }

    @Test
    fun `changes after the baseline are reported, reviewed by token, and a foreign token is rejected`() = runBlocking<Unit> {
        val projects = ProjectRepositoryImpl(
            preferences = SettingsPreferenceStore(PropertiesSettings(Properties())),
            databaseManager = manager,
            projectGuardFactory = { AutoCloseable {} },
            deletionAction = {},
        )
        val project = projects.createProject("Alpha", parent.absolutePath).getOrThrow()
        projects.openProject(project.id)
        val store = ProjectOverviewStore(projects, manager)

        fun addWorkflow(id: String, name: String) = manager.acquireExisting(project).use { lease ->
            lease.sqlDriver.execute(
                null,
                "INSERT INTO Workflow(id, name, description, createdAt, updatedAt) VALUES (?, ?, '', 0, 0)",
                2,
            ) {
                bindString(0, id)
                bindString(1, name)
            }
        }

        addWorkflow("wf-old", "Existing")
        assertTrue(store.loadOverview().pending.isEmpty(), "the first load only records a baseline")

        addWorkflow("wf-new", "Invoices")
        val overview = store.loadOverview()
        assertEquals(listOf(Triple("workflow", "wf-new", "created")), overview.pending.map { Triple(it.kind, it.itemId, it.action) })
        assertEquals("Invoices", overview.pending.single().title)

        assertFailsWith<IllegalArgumentException> { store.applyReview(overview.reviewToken!!.reversed()) }
        assertEquals(1, store.applyReview(overview.reviewToken!!))
        val reviewed = store.refreshOverview()
        assertTrue(reviewed.pending.isEmpty())
        assertNotNull(reviewed.lastReviewedAt)
        // A token is spent once its entries are cleared.
        assertEquals(0, store.applyReview(overview.reviewToken!!))
    }
}
