package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.WorkerTemplate
import com.quameren.desktop.domain.models.builder.WorkflowTemplate

/** Marks [template] as the worker template picked for deletion; the grid asks to confirm it. */
internal fun setSelectedWorkerTemplate(state: MutableState<WorkerTemplate?>, template: WorkerTemplate) {
    state.value = template
}

/** Marks [template] as the workflow template picked for deletion; the grid asks to confirm it. */
internal fun setSelectedWorkflowTemplate(state: MutableState<WorkflowTemplate?>, template: WorkflowTemplate) {
    state.value = template
}

/**
 * A saved worker template in the templates grid: its name and the plug-in it configures,
 * "Add to canvas" ([onAdd]) and delete ([onDelete]).
 */
@Composable
fun WorkerTemplateCard(
    template: WorkerTemplate,
    pluginName: String?,
    onAdd: () -> Unit,
    onDelete: () -> Unit,
) {
    TemplateCard(
        title = template.templateName,
        subtitle = pluginName ?: template.displayName ?: template.workerTypeId,
        tag = "worker_template_${template.id}",
        onAdd = onAdd,
        onDelete = onDelete,
        deleteIcon = DeleteTemplateIconLambda.content,
    )
}

/**
 * A saved workflow template in the templates grid: its name and size, "Add to canvas" ([onAdd])
 * and delete ([onDelete]).
 */
@Composable
fun WorkflowTemplateCard(
    template: WorkflowTemplate,
    onAdd: () -> Unit,
    onDelete: () -> Unit,
) {
    TemplateCard(
        title = template.templateName,
        subtitle = template.description.ifBlank {
            "${template.workerCount} workers · ${template.connectionCount} connections"
        },
        tag = "workflow_template_${template.id}",
        onAdd = onAdd,
        onDelete = onDelete,
        deleteIcon = DeleteWorkflowIconLambda.content,
    )
}

@Composable
private fun TemplateCard(
    title: String,
    subtitle: String,
    tag: String,
    onAdd: () -> Unit,
    onDelete: () -> Unit,
    deleteIcon: @Composable () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth().testTag(tag)) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CenteredIconLambda.content()
                Spacer(Modifier.padding(4.dp))
                Column(Modifier.weight(1f)) {
                    Text(title, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        subtitle,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = onAdd, content = AddToCanvasRowLambda.content)
                Spacer(Modifier.weight(1f))
                IconButton(onClick = onDelete, content = deleteIcon)
            }
        }
    }
}
