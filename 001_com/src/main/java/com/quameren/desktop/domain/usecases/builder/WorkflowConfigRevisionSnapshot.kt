/*
 * Builds a serializable snapshot of a workflow's configuration: its id, one snapshot per worker,
 * and each Route control with its paths' ids and predicates. Controls that are not routes are left
 * out. Routes and paths are sorted by id, so their order in the workflow does not change the
 * snapshot.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import kotlinx.serialization.Serializable

@Serializable
data class WorkflowConfigRevisionSnapshot(
    val id: String,
    val workers: List<WorkerConfigRevisionSnapshot>,
    val routes: List<RouteConfigRevisionSnapshot> = emptyList()
) {
    companion object {
        fun fromWorkflow(workflow: Workflow): WorkflowConfigRevisionSnapshot {
            // Workers keep their workflow order; only routes and the paths inside each route are
            // sorted. For example, routes with ids "b" then "a" are stored as "a", "b". A workflow
            // with no Route controls gives an empty routes list.
            return WorkflowConfigRevisionSnapshot(
                id = workflow.id,
                workers = workflow.workers.map { WorkerConfigRevisionSnapshot.fromWorkerInstance(it) },
                routes = workflow.controls
                    .filterIsInstance<WorkflowControl.Route>()
                    .map { route ->
                        RouteConfigRevisionSnapshot(
                            id = route.id,
                            paths = route.paths
                                .map { path ->
                                    RoutePathConfigRevisionSnapshot(
                                        id = path.id,
                                        predicate = path.predicate
                                    )
                                }
                                .sortedBy { path -> path.id }
                        )
                    }
                    .sortedBy { route -> route.id }
            )
        }
    }
}
