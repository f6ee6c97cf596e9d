/*
 * Sorts worker item run states by index, lowest first; items sharing an index tie.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.WorkerItemRunState

private class ItemsViewByIndex : Comparator<WorkerItemRunState> {
    override fun compare(left: WorkerItemRunState, right: WorkerItemRunState): Int =
        left.index.compareTo(right.index)
}
