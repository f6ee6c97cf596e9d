/*
 * Orders workflow run manifests by createdAt ascending; ties return zero, which leaves them for
 * the RunsThen comparators to break.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.WorkflowRunManifest

private class RunsByCreatedAt : Comparator<WorkflowRunManifest> {
    override fun compare(left: WorkflowRunManifest, right: WorkflowRunManifest): Int =
        left.createdAt.compareTo(right.createdAt)
}
