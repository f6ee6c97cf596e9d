/*
 * Shows a "Continue with" heading, a 6dp gap, and then the workflow rendered through
 * renderWorkflow as an item in a lazy list. The given connections and expanded flag are passed
 * straight through. The join's id is tied to whichever worker is picked, so the caller gets both
 * ids at once.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection

private class JoinContinueContent(
    private val workflow: Workflow,
    private val connections: List<WorkflowControlConnection>,
    private val expanded: Boolean,
    private val onJoinSelected: (String, String) -> Unit,
    private val join: WorkflowControl.Join,
    private val onSelect: (String) -> Unit
) {
    @Composable
    fun LazyItemScope.content() {
        Text("Continue with", style = MaterialTheme.typography.labelLarge)
        Spacer(Modifier.size(6.dp))
        // The lambda turns a one-id worker callback into the two-id onJoinSelected call by adding
        // join.id first, so the callee never needs to know about the join.
        workflow.renderWorkflow(
            connections,
            expanded,
            { workerId -> onJoinSelected(join.id, workerId) },
            onSelect
        )
    }
}
