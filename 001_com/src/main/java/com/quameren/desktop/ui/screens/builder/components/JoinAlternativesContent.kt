/*
 * Lists the workflow's exclusive input groups under a heading, one row per group, each saying how
 * many mutually exclusive outputs feed which worker input. Each row looks up the target worker in
 * the workflow and its input port through the registry's schema. When either lookup fails, the row
 * shows the raw ids instead. In editable mode each row also offers a button that passes the group
 * id to onSelect.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry

internal class JoinAlternativesContent(
    private val groups: List<WorkflowExclusiveInputGroup>,
    private val workflow: Workflow,
    private val registry: WorkerTypeRegistry,
    private val readOnly: Boolean,
    private val onSelect: (String) -> Unit,
) {
    @Composable
    fun LazyItemScope.renderGroups() {
        Text("Path alternatives", style = MaterialTheme.typography.labelLarge)
        groups.forEach { group ->
            val worker = workflow.workers.firstOrNull { it.id == group.targetWorkerId }
            // Null when the worker is absent, its type is not registered, it has no schema, or no
            // effective input port matches the group's port id.
            val port = worker?.let { instance ->
                registry.find(instance.workerTypeId)?.schema?.effectiveInputPorts()
                    ?.firstOrNull { it.id == group.targetInputPortId }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = "${group.sources.size} mutually exclusive outputs feed ${worker?.effectiveDisplayName ?: group.targetWorkerId} · ${port?.label ?: group.targetInputPortId}",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Read-only views show the description without the selection button.
                if (!readOnly) {
                    IconButton(onClick = { onSelect(group.id) }, content = ButtonStyles.FlowControlButtonLabels.icon())
                }
            }
        }
    }
}
