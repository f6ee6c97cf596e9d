/*
 * Orders worker item run states by ascending index; equal indexes compare as equal.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.WorkerItemRunState

private class FailedItemsByIndex : Comparator<WorkerItemRunState> {
    override fun compare(left: WorkerItemRunState, right: WorkerItemRunState): Int =
        left.index.compareTo(right.index)
}
