package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.WorkerInputPort

/**
 * Pure derivation of the per-port summary for a worker's input ports: each port is ranked
 * by whether it is connected, whether it is required, and its `(cardinality, kind)`, and the
 * single best-ranked port is preselected as the itemization target.
 */
object InputPortPlanner {

    /**
     * Build one [InputPortItem] per input port in [descriptor] for [worker] on [workflow], ordered
     * by rank (descriptor order breaks ties), with [InputPortItem.itemized] set on the best-ranked
     * port only when no other port shares its rank.
     */
    fun buildInputPortItems(
        worker: WorkerInstance,
        workflow: Workflow,
        descriptor: WorkerPluginSchema
    ): List<InputPortItem> {
        val ports = descriptor.effectiveInputPorts()
        // A worker with no input ports yields no rows and no itemization target.
        if (ports.isEmpty()) return emptyList()

        // Score each port; order is (connected+required MANY FILE › connected+required MANY ›
        // connected+required › connected › required › rest), descriptor index is the stable tiebreak.
        val scored = ports.map { port ->
            val required = port.isRequired(worker.config.parameters)
            val connected = isPortConnected(workflow, worker, port.id)
            // Connected and required are kept with each port so the row does not recompute them.
            Triple(port, priorityRank(connected, required, port.cardinality, port.kind), connected to required)
        }
        val ordered = scored
            .sortedWith(compareBy({ it.second }, { ports.indexOf(it.first) }))
        val bestRank = ordered.firstOrNull()?.second

        return ordered.map { (port, rank, flags) ->
            val (connected, required) = flags
            val label = port.label.ifBlank { port.id }
            // A tie at the best rank preselects nothing. For example, two connected required MANY
            // FILE ports both rank 0, and neither is itemized. A lone port is always itemized,
            // even at rank 5.
            val isItemizationTarget = bestRank != null && rank == bestRank &&
                ordered.count { it.second == bestRank } == 1
            InputPortItem(
                inputPortId = port.id,
                label = label,
                kind = port.kind,
                cardinality = port.cardinality,
                required = required,
                connected = connected,
                itemized = isItemizationTarget,
                what = describePort(connected, required, port.cardinality, port.kind)
            )
        }
    }

    /** Lower rank sorts first. */
    private fun priorityRank(
        connected: Boolean,
        required: Boolean,
        cardinality: ArtifactCardinality,
        kind: ArtifactKind
    ): Int = when {
        // Connected always outranks required. A connected optional port (3) sorts before a
        // required unconnected one (4).
        connected && required && cardinality == ArtifactCardinality.MANY && kind == ArtifactKind.FILE -> 0
        connected && required && cardinality == ArtifactCardinality.MANY -> 1
        connected && required -> 2
        connected -> 3
        required -> 4
        else -> 5
    }

    /** One-line, human "what this port carries" for the port row. */
    private fun describePort(
        connected: Boolean,
        required: Boolean,
        cardinality: ArtifactCardinality,
        kind: ArtifactKind
    ): String {
        val carries = "${kind.name.lowercase()} · ${cardinality.name.lowercase()}"
        return when {
            // An unconnected port gets this text even when it is required, because the connection
            // state is checked first.
            !connected -> "Nothing is connected to this port yet ($carries)."
            required && cardinality == ArtifactCardinality.MANY ->
                "Required collection input ($carries) — the usual thing to iterate."
            required -> "Required input ($carries); itemization narrows the connection to one artifact per run."
            else -> "Optional input ($carries) — a run with no artifacts here completes with zero items."
        }
    }

    /**
     * "Connected" means an edge from [Workflow.effectiveConnections] feeds this port, or a
     * workflow input binding for this port has artifacts bound to it.
     */
    private fun isPortConnected(workflow: Workflow, worker: WorkerInstance, portId: String): Boolean {
        val hasEdge = workflow.effectiveConnections().any {
            it.toWorkerId == worker.id && it.toInputPortId == portId
        }
        if (hasEdge) return true
        // A binding counts as connected only if it holds at least one artifact. An existing
        // binding with all lists empty does not count.
        return workflow.inputBindings.any {
            it.workerId == worker.id && it.inputPortId == portId && it.binding.hasBoundArtifacts()
        }
    }

    /**
     * The when lists every binding type, so adding a new one must also decide here what counts as
     * bound.
     */
    private fun InputBinding.hasBoundArtifacts(): Boolean = when (this) {
        is InputBinding.UserFiles -> paths.isNotEmpty()
        is InputBinding.UserFolders -> paths.isNotEmpty()
        is InputBinding.WorkerOutputs -> refs.isNotEmpty()
        is InputBinding.PinnedArtifacts -> refs.isNotEmpty()
        is InputBinding.Mixed -> userFiles.isNotEmpty() || userFolders.isNotEmpty() ||
            workerOutputs.isNotEmpty() || pinnedArtifacts.isNotEmpty()
    }
}
