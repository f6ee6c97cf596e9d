package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.projects.ProjectPackageCredential
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** The post-import checklist: stored in the project, items ticked off, then hidden when done. */
class ImportChecklistStoreTest {
    private val project: File = Files.createTempDirectory("ipek-checklist").toFile()

    @AfterTest
    fun tearDown() {
        project.deleteRecursively()
    }

    @Test
    fun `a checklist is kept in the project, ticked off and hidden once completed`() {
        val credential = ProjectPackageCredential(workflowSlug = "invoices", worker = "w1", paramPath = listOf("apiKey"), label = "API key")
        val checklist = ProjectPackageImportChecklist(
            importedAt = 1L,
            sourceName = "demo.ipekproj",
            credentials = listOf(credential),
            dashboards = listOf(
                ChecklistDashboard(id = "sales", title = "Sales", state = "needs_data"),
                ChecklistDashboard(id = "done", title = "Done", state = "activated"),
            ),
        )
        assertNull(ImportChecklistStore.readChecklist(project))
        ImportChecklistStore.saveChecklist(project, checklist)
        assertEquals(checklist, ImportChecklistStore.readChecklist(project))

        // Only the listed dashboard that is not yet activated is satisfied by its id being present.
        val keys = collectPendingItemKeys(checklist, emptyList(), setOf("sales", "done"))
        assertEquals(setOf("dashboard:sales"), keys)
        val ticked = withDoneItems(checklist, keys)
        assertSame(ticked, withDoneItems(ticked, keys))

        val key = ProjectPackageImportChecklist.credentialKey(credential)
        assertEquals(setOf(key), ImportChecklistStore.setItemDone(project, key, true)?.done)
        assertTrue(ImportChecklistStore.markCompleted(project)!!.hidden)
        assertTrue(ImportChecklistStore.readChecklist(project)!!.hidden)
    }
}
