/*
 * Suspend supplier of workflows that always yields an empty list.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.models.builder.Workflow

internal class EmptyWorkflowList : suspend () -> List<Workflow> {
    override suspend fun invoke(): List<Workflow> = emptyList()
}
