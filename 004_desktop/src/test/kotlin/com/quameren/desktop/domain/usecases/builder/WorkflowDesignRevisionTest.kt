package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateLiteral
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.usecases.builder.controlflow.RouteRevisions
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals

class WorkflowDesignRevisionTest {
    private val reader = WorkerInstance(id = "reader", workerTypeId = "com.example.reader", config = WorkerConfig("reader-out"))
    private val writer = WorkerInstance(
        id = "writer",
        workerTypeId = "com.example.writer",
        config = WorkerConfig("writer-out", parameters = mapOf("mode" to "append")),
    )
    private val route = WorkflowControl.Route(
        id = "route",
        name = "By type",
        decisionSource = RouteDecisionSource.ProjectPath("in/data.csv", ArtifactKind.FILE),
        paths = listOf(
            RoutePath(
                "csv",
                "CSV",
                PredicateGroup(
                    PredicateCombinator.ALL,
                    listOf(
                        PredicateClause(
                            "c1",
                            PredicateOperand.ArtifactFact(ArtifactFactKind.EXTENSION),
                            PredicateOperator.EQUALS,
                            PredicateLiteral.Text("csv"),
                        ),
                    ),
                ),
            ),
            RoutePath("other", "Otherwise"),
        ),
        matchingJoinId = "join",
    )
    private val workflow = Workflow(
        id = "wf",
        name = "Design",
        workers = listOf(reader, writer),
        connections = listOf(WorkflowConnection("reader", "out", "writer", "in")),
        controls = listOf(route, WorkflowControl.Join("join", routeId = "route")),
    )

    private fun Workflow.withRoute(change: (WorkflowControl.Route) -> WorkflowControl.Route) =
        copy(controls = controls.map { if (it is WorkflowControl.Route) change(it) else it })

    @Test
    fun `moving workers on the canvas keeps the revision while graph and config edits change their half`() {
        val base = revisionOf(workflow)
        assertEquals(base, revisionOf(workflow.copy(canvasZoom = 2f, canvasCameraCenter = CanvasPosition(10f, 20f))))
        assertEquals(base, WorkflowRevision.parse(base.key))

        val reconfigured = revisionOf(
            workflow.copy(workers = listOf(reader, writer.copy(config = writer.config.copy(parameters = mapOf("mode" to "replace"))))),
        )
        assertEquals(base.graph, reconfigured.graph)
        assertNotEquals(base.config, reconfigured.config)

        val disconnected = revisionOf(workflow.copy(connections = emptyList()))
        assertNotEquals(base.graph, disconnected.graph)
        assertEquals(base.config, disconnected.config)
    }

    @Test
    fun `route labels do not count but predicates do`() {
        val relabeled = workflow.withRoute { r -> r.copy(paths = r.paths.map { it.copy(label = it.label + " files") }) }
        assertEquals(revisionOf(workflow), revisionOf(relabeled))
        assertEquals(RouteRevisions.revisionOf(route), RouteRevisions.revisionOf(relabeled.controls.first() as WorkflowControl.Route))

        val stricter = workflow.withRoute { r ->
            r.copy(paths = listOf(r.paths.first().copy(predicate = r.paths.first().predicate!!.copy(combinator = PredicateCombinator.ANY)), r.paths.last()))
        }
        val changed = revisionOf(stricter)
        assertEquals(revisionOf(workflow).graph, changed.graph)
        assertNotEquals(revisionOf(workflow).config, changed.config)
        assertNotEquals(RouteRevisions.revisionOf(route), RouteRevisions.revisionOf(stricter.controls.first() as WorkflowControl.Route))
    }
}
