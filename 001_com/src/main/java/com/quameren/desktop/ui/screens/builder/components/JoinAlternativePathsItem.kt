/*
 * Renders a Join's alternative-path chooser: a heading, a short explanation, then one outlined
 * button per control action in paths. For each action it looks up the worker it targets in the
 * workflow, then that worker's input port through the type registry. It builds the button label
 * from the action, worker and port. Clicking a button hands that action to onSelect.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.usecases.builder.controlflow.ControlAction

class JoinAlternativePathsItem(
    private val paths: List<ControlAction>,
    private val workflow: Workflow,
    private val onSelect: (ControlAction) -> Unit,
    private val registry: WorkerTypeRegistry
) {
    /**
     * Only forwards to onSelect; each button's click lambda captures its own path, so every button
     * reports exactly the action it was drawn for.
     */
    private fun selectPath(target: ControlAction) {
        onSelect(target)
    }

    @Composable
    fun renderContent(scope: LazyItemScope) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Use alternative path outputs", style = MaterialTheme.typography.labelLarge)
            Text(
                "A Worker after this Join has one input connected to sibling paths. Marking them as alternatives " +
                    "lets only the selected path supply it.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // Buttons appear in the order of paths; an empty list leaves just the heading and
            // explanation.
            paths.forEach { path ->
                // Resolve the worker fed by this path and the input port it targets, if both are known.
                val producer = workflow.workers.firstOrNull { it.id == path.targetWorkerId }
                // Null when the producer is missing, its worker type isn't registered, it has no
                // schema, or no input port matches path.targetInputPortId; the label still renders.
                val producerPort = producer?.let { w ->
                    registry.find(w.workerTypeId)?.schema?.effectiveInputPorts()?.firstOrNull { it.id == path.targetInputPortId }
                }
                OutlinedButton(
                    onClick = { selectPath(path) }
                ) {
                    // The label receives the action together with a producer and port that may
                    // each be null, so its rendering has to cope with either being absent.
                    with(AlternativesLabelContent(path, producer, producerPort)) { renderLabel() }
                }
            }
        }
    }
}
