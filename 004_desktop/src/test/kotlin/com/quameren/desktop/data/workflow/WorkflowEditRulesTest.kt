package com.quameren.desktop.data.workflow

import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.RoutePathTerminal
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlFlowValidator
import com.quameren.desktop.domain.usecases.builder.controlflow.IssueCode
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The edit rules a stored workflow depends on: what removal cleans up and what the checks refuse. */
class WorkflowEditRulesTest {
    private fun worker(id: String) = WorkerInstance(id = id, workerTypeId = "com.example.echo", config = WorkerConfig("out-$id"))

    private fun routed(): Workflow {
        val route = WorkflowControl.Route(
            id = "route",
            name = "Route",
            decisionSource = RouteDecisionSource.WorkerOutput(OutputPortRef("a", "out")),
            paths = listOf(
                RoutePath(
                    "yes",
                    "Yes",
                    PredicateGroup(
                        PredicateCombinator.ALL,
                        listOf(PredicateClause("c1", PredicateOperand.ArtifactFact(ArtifactFactKind.EXISTS), PredicateOperator.EXISTS)),
                    ),
                ),
                RoutePath("otherwise", "Otherwise", terminal = RoutePathTerminal.END_SUCCESSFULLY),
            ),
            matchingJoinId = "join",
        )
        return Workflow(
            name = "Routed",
            workers = listOf(worker("a"), worker("b"), worker("c")),
            connections = listOf(WorkflowConnection("a", "out", "b", "in"), WorkflowConnection("b", "out", "c", "in")),
            inputBindings = listOf(WorkflowInputBinding("c", "extra", InputBinding.WorkerOutputs(listOf(OutputPortRef("b", "out"))))),
            controls = listOf(route, WorkflowControl.Join("join", routeId = "route")),
            controlConnections = listOf(
                WorkflowControlConnection("edge", ControlOutputRef.RoutePathOutput("route", "yes"), WorkflowNodeRef.Worker("b")),
            ),
            runStart = RunStart.WorkerStart("b"),
            primaryOutput = WorkflowPrimaryOutput("b", "out"),
        )
    }

    @Test
    fun `a routed workflow compiles with its path members and no errors`() {
        val plan = ControlFlowValidator().validate(routed())
        assertTrue(plan.isValid, plan.issues.toString())
        assertEquals(setOf(WorkflowNodeRef.Worker("b"), WorkflowNodeRef.Worker("c")), plan.routePlans.getValue("route").membersByPathId.getValue("yes"))
        val order = plan.topologicalOrder
        assertTrue(order.indexOf(WorkflowNodeRef.Worker("a")) < order.indexOf(WorkflowNodeRef.Control("route")))
        assertTrue(order.indexOf(WorkflowNodeRef.Worker("c")) < order.indexOf(WorkflowNodeRef.Control("join")))
    }

    @Test
    fun `the checks refuse a lone route, an unconnected path and a cycle`() {
        val workflow = routed()
        val lone = workflow.copy(controls = workflow.controls.filterIsInstance<WorkflowControl.Route>())
        assertTrue(IssueCode.DANGLING_JOIN in ControlFlowValidator().validate(lone).issues.map { it.code })

        val unconnected = workflow.removeControlConnection("edge")
        assertTrue(IssueCode.PATH_UNCONNECTED in ControlFlowValidator().validate(unconnected).issues.map { it.code })

        val cyclic = workflow.addConnection(WorkflowConnection("c", "out", "a", "in"))
        assertTrue(cyclic.validateBasic().isFailure)
        assertTrue(IssueCode.CONTROL_CYCLE in ControlFlowValidator().validate(cyclic).issues.map { it.code })
    }

    @Test
    fun `deleting a worker or a route leaves nothing that names it`() {
        val withoutB = routed().deleteWorker("b")
        assertEquals(listOf("a", "c"), withoutB.workers.map { it.id })
        assertTrue(withoutB.connections.isEmpty())
        assertTrue(withoutB.inputBindings.isEmpty())
        assertTrue(withoutB.controlConnections.isEmpty())
        assertEquals(RunStart.WorkflowStart, withoutB.runStart)
        assertEquals(null, withoutB.primaryOutput)
        assertTrue(withoutB.validateBasic().isSuccess)

        val withoutRoute = routed().assignRunStart(RunStart.ControlStart("route")).removeRoutePair("route")
        assertTrue(withoutRoute.controls.isEmpty() && withoutRoute.controlConnections.isEmpty())
        assertEquals(RunStart.WorkflowStart, withoutRoute.runStart)
        assertTrue(ControlFlowValidator().validate(withoutRoute).isValid)
    }

    @Test
    fun `direct sources merge into one binding and removing the last one drops it`() {
        val pin = PinnedArtifactRef("run_1", "a", "out", "m1")
        val workflow = Workflow(name = "Inputs", workers = listOf(worker("a")))
            .bindUserFiles("a", "in", listOf("x.txt"))
            .appendDirectInputSources("a", "in", listOf("x.txt", "y.txt"), listOf("docs"), listOf(pin))
        assertEquals(
            InputBinding.Mixed(userFiles = listOf("x.txt", "y.txt"), userFolders = listOf("docs"), pinnedArtifacts = listOf(pin)),
            workflow.inputBindings.single().binding,
        )

        val filesOnly = workflow
            .removeDirectInputSource("a", "in", null, "docs", pin)
        assertEquals(InputBinding.UserFiles(listOf("x.txt", "y.txt")), filesOnly.inputBindings.single().binding)
        val empty = filesOnly
            .removeDirectInputSource("a", "in", "x.txt", null, null)
            .removeDirectInputSource("a", "in", "y.txt", null, null)
        assertFalse(empty.inputBindings.any { it.workerId == "a" })
    }
}
