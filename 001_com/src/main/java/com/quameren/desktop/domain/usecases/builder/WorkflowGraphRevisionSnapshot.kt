/*
 * Turns a Workflow into a serializable snapshot of its graph. fromWorkflow maps each worker
 * through WorkerGraphRevisionSnapshot and each Route or Join control into its own snapshot type.
 * It keeps connections, input bindings, runStart and primaryOutput as the workflow holds them.
 * Controls, control connections and exclusive input groups come out sorted by id, so their order
 * no longer follows the workflow's.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.desktop.domain.models.builder.WorkflowPrimaryOutput
import kotlinx.serialization.Serializable

/**
 * Data class equality compares every list element by element and in order. The defaulted lists let
 * serialized data that lacks those keys still decode, as empty lists.
 */
@Serializable
data class WorkflowGraphRevisionSnapshot(
    val id: String,
    val workers: List<WorkerGraphRevisionSnapshot>,
    val connections: List<WorkflowConnection>,
    val inputBindings: List<WorkflowInputBinding>,
    val controls: List<ControlGraphRevisionSnapshot> = emptyList(),
    val controlConnections: List<WorkflowControlConnection> = emptyList(),
    val exclusiveInputGroups: List<WorkflowExclusiveInputGroup> = emptyList(),
    val runStart: RunStart,
    val primaryOutput: WorkflowPrimaryOutput?,
) {
    companion object {
        /**
         * Workers, connections and input bindings keep the workflow's order. The other three lists
         * are sorted by id. For example, controls with ids "b" and "a" come out as "a" then "b".
         * sortedBy is stable, so controls that share an id keep their relative order.
         */
        fun fromWorkflow(workflow: Workflow): WorkflowGraphRevisionSnapshot {
            // For each route path, only the id and the terminal value go into the snapshot.
            return WorkflowGraphRevisionSnapshot(
                id = workflow.id,
                workers = workflow.workers.map(WorkerGraphRevisionSnapshot::fromWorkerInstance),
                connections = workflow.connections,
                inputBindings = workflow.inputBindings,
                controls = workflow.controls.map { control ->
                    when (control) {
                        is WorkflowControl.Route -> ControlGraphRevisionSnapshot.Route(
                            id = control.id,
                            decisionSource = control.decisionSource,
                            paths = control.paths.map { path ->
                                ControlPathGraphRevisionSnapshot(
                                    id = path.id,
                                    terminal = path.terminal,
                                )
                            },
                            matchingJoinId = control.matchingJoinId,
                            evaluatorVersion = control.evaluatorVersion,
                        )
                        is WorkflowControl.Join -> ControlGraphRevisionSnapshot.Join(
                            id = control.id,
                            routeId = control.routeId,
                        )
                    }
                }.sortedBy { snapshot ->
                    when (snapshot) {
                        is ControlGraphRevisionSnapshot.Route -> snapshot.id
                        is ControlGraphRevisionSnapshot.Join -> snapshot.id
                    }
                },
                controlConnections = workflow.controlConnections.sortedBy(WorkflowControlConnection::id),
                exclusiveInputGroups = workflow.exclusiveInputGroups.sortedBy(WorkflowExclusiveInputGroup::id),
                runStart = workflow.runStart,
                primaryOutput = workflow.primaryOutput,
            )
        }
    }
}
