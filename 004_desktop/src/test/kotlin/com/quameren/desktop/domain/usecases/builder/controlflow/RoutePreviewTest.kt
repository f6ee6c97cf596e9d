package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RouteKind
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertIs
import kotlin.test.assertNull

/** The Route panel's preview: which path a Route would take on the project's files now. */
class RoutePreviewTest {
    private val root: File = Files.createTempDirectory("ipek-route-preview").toFile()
    private val project = Project(name = "Preview", folderPath = root.absolutePath)
    private val editor = ControlFlowEditor(WorkerTypeRegistry())
    private val workflow = editor.addRoute(
        Workflow(name = "Sort"),
        RouteKind.CONDITION,
        RouteDecisionSource.ProjectPath("in/data.csv", ArtifactKind.FILE),
        allowUnconnected = true,
    ).workflow
    private val condition = workflow.controls.filterIsInstance<WorkflowControl.Route>().single()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    @Test
    fun `a Condition says why it cannot decide while its file is missing, and takes Matches once it exists`() {
        val missing = editor.previewRoute(project, workflow, condition)
        assertEquals("SOURCE_NOT_FOUND", missing.sourceFailureCode)
        assertNull(missing.evaluation)

        File(root, "in").mkdirs()
        File(root, "in/data.csv").writeText("a,b\n1,2\n")
        val ready = editor.previewRoute(project, workflow, condition)
        assertNull(ready.sourceFailureCode)
        val selected = assertIs<PathOutcome.Selected>(ready.evaluation)
        assertEquals("Matches", condition.paths.single { it.id == selected.selectedPathId }.label)
    }

    @Test
    fun `a draft without its Otherwise path is refused before the project is read`() {
        val draft = condition.copy(paths = condition.paths.dropLast(1))
        assertFailsWith<IllegalArgumentException> { editor.previewRoute(project, workflow, draft) }
    }
}
