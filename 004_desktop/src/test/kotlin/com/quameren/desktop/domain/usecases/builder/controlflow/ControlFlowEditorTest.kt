package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RouteKind
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class ControlFlowEditorTest {
    private val editor = ControlFlowEditor(WorkerTypeRegistry())
    private val workflow = Workflow(
        id = "wf",
        name = "Condition",
        workers = listOf("small", "large").map { WorkerInstance(id = it, workerTypeId = "com.example.$it", config = WorkerConfig("$it-out")) },
    )

    @Test
    fun `a connected Condition path continues to its worker and ends successfully again once its last connection is removed`() {
        val added = editor.addRoute(
            workflow, RouteKind.CONDITION, RouteDecisionSource.ProjectPath("in/data.csv", ArtifactKind.FILE), allowUnconnected = true,
        ).workflow
        val route = added.controls.filterIsInstance<WorkflowControl.Route>().single()
        assertEquals(2, route.paths.size)
        assertEquals(2, added.canvasItems.size)

        val from = ControlOutputRef.RoutePathOutput(route.id, route.paths.first().id)
        val connected = editor.connectOutput(added, from, WorkflowNodeRef.Worker("large"), allowUnconnected = true).workflow
        val connection = connected.controlConnections.single()
        assertEquals(WorkflowNodeRef.Worker("large"), connection.to)
        fun terminal(w: Workflow) = w.controls.filterIsInstance<WorkflowControl.Route>().single().paths.first().terminal
        assertEquals(RoutePathTerminal.CONNECTED, terminal(connected))

        val removed = editor.removeControlConnection(connected, connection.id).workflow
        assertEquals(emptyList(), removed.controlConnections)
        assertEquals(RoutePathTerminal.END_SUCCESSFULLY, terminal(removed))
    }

    @Test
    fun `a Join is never added on its own`() {
        assertFailsWith<IllegalArgumentException> {
            editor.addRoute(workflow, RouteKind.JOIN_PATHS, RouteDecisionSource.ProjectPath("in/data.csv", ArtifactKind.FILE))
        }
    }
}
