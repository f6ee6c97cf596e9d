package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlin.test.Test
import kotlin.test.assertEquals

class ExclusiveGroupPlannerTest {
    private fun worker(id: String) = WorkerInstance(id = id, workerTypeId = "com.example.$id", config = WorkerConfig("$id-out"))

    /** Route "route" sends an item to "small" or "large"; both feed "report" after the Join. */
    private val workflow = Workflow(
        id = "wf",
        name = "Exclusive inputs",
        workers = listOf(worker("small"), worker("large"), worker("report")),
        connections = listOf(
            WorkflowConnection("small", "out", "report", "in"),
            WorkflowConnection("large", "out", "report", "in"),
        ),
        controls = listOf(
            WorkflowControl.Route(
                id = "route",
                name = "By size",
                decisionSource = RouteDecisionSource.ProjectPath("in/data.csv", ArtifactKind.FILE),
                paths = listOf(
                    RoutePath(
                        "big",
                        "Big",
                        PredicateGroup(
                            PredicateCombinator.ALL,
                            listOf(PredicateClause("c1", PredicateOperand.ArtifactFact(ArtifactFactKind.EXISTS), PredicateOperator.EXISTS)),
                        ),
                    ),
                    RoutePath("other", "Otherwise"),
                ),
                matchingJoinId = "join",
            ),
            WorkflowControl.Join("join", routeId = "route"),
        ),
        controlConnections = listOf(
            WorkflowControlConnection("c-big", ControlOutputRef.RoutePathOutput("route", "big"), WorkflowNodeRef.Worker("large")),
            WorkflowControlConnection("c-other", ControlOutputRef.RoutePathOutput("route", "other"), WorkflowNodeRef.Worker("small")),
            WorkflowControlConnection("c-join", ControlOutputRef.JoinOutput("join"), WorkflowNodeRef.Worker("report")),
        ),
    )

    @Test
    fun `an input fed from two paths of a Route is proposed as one exclusive group, once`() {
        val planner = ExclusiveGroupPlanner(WorkerTypeRegistry())
        val actions = planner.planGroups(workflow, "route")
        assertEquals(1, actions.size)
        val action = actions.single()
        assertEquals("report" to "in", action.targetWorkerId to action.targetInputPortId)
        assertEquals(setOf(OutputPortRef("small", "out"), OutputPortRef("large", "out")), action.sources.toSet())

        // The group id is a digest, so planning again proposes the same group; once it exists
        // the port is not proposed again.
        val group = ExclusiveGroupFactory.create(action, "group-1")
        val grouped = workflow.copy(exclusiveInputGroups = listOf(group))
        assertEquals(emptyList(), planner.planGroups(grouped, "route"))
        assertEquals(
            group,
            ControlFlowValidator().analyze(grouped).exclusiveGroupsByTargetPort[TargetPortRef("report", "in")]?.definition,
        )
        assertEquals(emptyList(), planner.planGroups(workflow, "join"))
    }
}
