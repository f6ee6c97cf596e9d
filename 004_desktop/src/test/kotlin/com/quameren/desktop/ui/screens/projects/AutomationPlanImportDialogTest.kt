package com.quameren.desktop.ui.screens.projects

import androidx.compose.runtime.mutableStateOf
import com.quameren.desktop.automation2.AutomationPlan
import com.quameren.desktop.automation2.AutomationPlanImportPreview
import com.quameren.desktop.automation2.AutomationPlanImportResult
import com.quameren.desktop.automation2.PlanImportFixture
import com.quameren.desktop.automation2.PlanImporter
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** The plan-import dialog's steps (import, review, continue) over the program's PlanImporter. */
class AutomationPlanImportDialogTest {
    private val fixture = PlanImportFixture("ipek-plan-dialog", "totals.ipekplan")
    private val parent = fixture.parent
    private val importer = fixture.importer
    private val planFile = fixture.planFile

    @AfterTest
    fun cleanUp() {
        fixture.close()
    }

    @Test
    fun `a plan goes into a new project, is reviewed there as already imported and continued, and bad destinations say why`() = runBlocking<Unit> {
        val plan = mutableStateOf<AutomationPlan?>(importer.readPlanFile(planFile))
        val projectId = mutableStateOf<String?>(null)
        val name = mutableStateOf(" Invoices ")
        val path = mutableStateOf(parent.absolutePath)
        val preview = mutableStateOf<AutomationPlanImportPreview?>(null)
        val selected = mutableStateOf<AutomationPlanImportResult?>(null)
        val error = mutableStateOf<String?>(null)
        val busy = mutableStateOf(true)
        val reviewing = mutableStateOf(true)
        fun importStep() = ImportPlanCoroutine(importer, projectId, plan, name, path, preview, selected, error, busy)
        fun reviewStep() = CreateProjectLambda(importer, plan, projectId, preview, error, reviewing)

        // No destination project: a new one is created with the plan in its document.
        importStep()(this)
        val created = assertNotNull(selected.value)
        assertEquals("Invoices", created.project.name)
        assertFalse(created.reused)
        assertFalse(busy.value)

        // Reviewing that project finds the plan, and importing again continues it.
        projectId.value = created.project.id
        reviewStep()(this)
        assertTrue(assertNotNull(preview.value).alreadyImported)
        assertFalse(reviewing.value)
        busy.value = true
        importStep()(this)
        assertTrue(assertNotNull(selected.value).reused)
        assertNull(error.value)

        // A project that is gone can't be reviewed; a blank name can't be created.
        projectId.value = "gone"
        reviewing.value = true
        reviewStep()(this)
        assertEquals("Could not review this destination. Select another project.", error.value)
        assertFalse(reviewing.value)
        projectId.value = null
        name.value = "  "
        busy.value = true
        importStep()(this)
        assertNotNull(error.value)
        assertNull(preview.value)
        assertFalse(busy.value)
    }
}
