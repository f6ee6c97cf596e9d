package com.quameren.desktop.automation2

import java.io.File
import kotlinx.coroutines.runBlocking
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class PlanImporterTest {
    private val fixture = PlanImportFixture("ipek-plan-import", "invoices.ipekplan.json")
    private val parent = fixture.parent
    private val projects = fixture.projects
    private val planStore = fixture.planStore
    private val importer = fixture.importer
    private val planFile = fixture.planFile

    @AfterTest
    fun cleanUp() {
        fixture.close()
    }

    private suspend fun document(projectId: String): String {
        projects.openProject(projectId)
        return planStore.loadPlan()?.markdown.orEmpty()
    }

    @Test
    fun `an imported plan lands once in the Project document with its marker, and a new project can be created from it`() = runBlocking<Unit> {
        val alpha = projects.createProject("Alpha", parent.absolutePath).getOrThrow()
        val plan = importer.readPlanFile(planFile)

        val preview = importer.previewPlan(plan, alpha.id)
        assertFalse(preview.alreadyImported)
        assertFalse(importer.applyPlan(preview).reused)
        val markdown = document(alpha.id)
        assertTrue(markdown.startsWith("# Automation project"), markdown)
        assertTrue(markdown.contains("<!-- ipek-plan:${plan.sha256} -->"))
        assertTrue(markdown.contains("Review the questions in the imported requirements below"))

        // A second import of the same plan finds its marker and writes nothing.
        val again = importer.previewPlan(plan, alpha.id)
        assertTrue(again.alreadyImported)
        assertTrue(importer.applyPlan(again).reused)
        assertEquals(markdown, document(alpha.id))

        val created = importer.createProject(plan, " Beta ", parent.absolutePath)
        assertEquals("Beta", created.project.name)
        assertTrue(document(created.project.id).contains("<!-- ipek-plan:${plan.sha256} -->"))
    }

    @Test
    fun `a document changed after the preview, a file that is not UTF-8 and a tampered plan are refused`() = runBlocking<Unit> {
        val alpha = projects.createProject("Alpha", parent.absolutePath).getOrThrow()
        val plan = importer.readPlanFile(planFile)
        val preview = importer.previewPlan(plan, alpha.id)
        projects.openProject(alpha.id)
        planStore.withLock { savePlan("# Notes written meanwhile") }
        assertFailsWith<IllegalArgumentException> { importer.applyPlan(preview) }
        assertEquals("# Notes written meanwhile", document(alpha.id))

        val binary = File(parent, "bad.json").apply { writeBytes(byteArrayOf(0xC3.toByte(), 0x28)) }
        assertFailsWith<IllegalArgumentException> { importer.readPlanFile(binary) }
        val tampered = preview.copy(plan = plan.copy(sha256 = "0".repeat(64)))
        assertFailsWith<IllegalArgumentException> { importer.applyPlan(tampered) }
    }
}
