package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

/**
 * Revision hashes of Routes and the stable ordering key of workflow node refs.
 */
object RouteRevisions {
    /** The digest of the Route's revision snapshot; path labels and the route name do not count. */
    fun revisionOf(route: WorkflowControl.Route): String = routeDigest(route)

    fun sortKey(ref: WorkflowNodeRef): String = when (ref) {
        is WorkflowNodeRef.Worker -> "worker:${ref.workerId}"
        is WorkflowNodeRef.Control -> "control:${ref.controlId}"
    }
}
