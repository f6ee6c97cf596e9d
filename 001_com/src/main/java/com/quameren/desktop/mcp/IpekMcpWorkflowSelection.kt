/*
 * Works out which controls, control connections and exclusive input groups go with a given set of
 * worker ids in a workflow. Connections are picked by a worker target, groups by a target or
 * source worker, and routes by the worker output that decides them. Their route and join ids are
 * gathered, then each route is paired with its join. The worker ids are returned as given.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

data class IpekMcpWorkflowSelection(
  val workerIds: Set<String>,
  val controlIds: Set<String>,
  val controlConnectionIds: Set<String>,
  val exclusiveInputGroupIds: Set<String>,
) {
  companion object {
    fun of(
      workflow: Workflow,
      workerIds: Set<String>,
    ): IpekMcpWorkflowSelection {
      // Only connections that end at a selected worker count. A connection into a route or join is
      // skipped, even when that control is selected.
      val coreControlConnections = workflow.controlConnections.filter { connection ->
        (connection.to as? WorkflowNodeRef.Worker)?.workerId in workerIds
      }
      // A group is kept when either end touches the selection, for example when its target is
      // outside but one source worker is inside.
      val coreExclusiveInputGroups = workflow.exclusiveInputGroups.filter { group ->
        group.targetWorkerId in workerIds || group.sources.any { source -> source.workerId in workerIds }
      }
      val coreRoutes = workflow.controls
        .filterIsInstance<WorkflowControl.Route>()
        .filter { route ->
          val source = route.decisionSource as? RouteDecisionSource.WorkerOutput
          // Routes not decided by a worker output yield a null id here. Null is never in
          // workerIds, so they drop out.
          source?.ref?.workerId in workerIds
        }
      val requiredControlIds = buildSet {
        // Each kept connection adds the id of the route or join that feeds it.
        coreControlConnections.forEach { connection ->
          when (val source = connection.from) {
            is ControlOutputRef.RoutePathOutput -> add(source.routeId)
            is ControlOutputRef.JoinOutput -> add(source.joinId)
          }
        }
        coreExclusiveInputGroups.forEach { group ->
          add(group.routeId)
          add(group.joinId)
        }
        coreRoutes.forEach { route -> add(route.id) }
      }
      // A route and its matching join are always selected together.
      val expandedControlIds = buildSet {
        addAll(requiredControlIds)
        // The pairing checks only requiredControlIds, so it takes one step: required {r1} adds r1
        // and its matching join.
        workflow.controls.forEach { control ->
          when (control) {
            is WorkflowControl.Route -> {
              if (control.id in requiredControlIds || control.matchingJoinId in requiredControlIds) {
                add(control.id)
                add(control.matchingJoinId)
              }
            }
            is WorkflowControl.Join -> {
              if (control.id in requiredControlIds || control.routeId in requiredControlIds) {
                add(control.id)
                add(control.routeId)
              }
            }
          }
        }
      }
      // Both id sets are LinkedHashSets, so they keep the workflow's order.
      return IpekMcpWorkflowSelection(
        workerIds = workerIds,
        controlIds = expandedControlIds,
        controlConnectionIds = coreControlConnections.mapTo(LinkedHashSet()) { connection -> connection.id },
        exclusiveInputGroupIds = coreExclusiveInputGroups.mapTo(LinkedHashSet()) { group -> group.id },
      )
    }
  }
}
