package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding

/**
 * Which input ports of a worker it can be run per item over. Every declared input port can be
 * iterated (the validator only asks that the chosen port is declared); a port is recommended when
 * it accepts one artifact but can receive several, which is the case the validator's per-item
 * suggestion names.
 */
object ItemizationEligibility {

    data class Port(
        val portId: String,
        val portLabel: String,
        val kind: ArtifactKind,
        val cardinality: ArtifactCardinality,
        val isRequired: Boolean,
        /** A connection or an input binding reaches the port. */
        val isBound: Boolean,
        val recommended: Boolean,
        val reason: String,
    )

    /** One entry per input port of [schema], in schema order. */
    fun evaluate(instance: WorkerInstance, workflow: Workflow, schema: WorkerPluginSchema): List<Port> {
        val workerById = workflow.workers.associateBy { it.id }
        return schema.effectiveInputPorts().map { port ->
            val connections = workflow.effectiveConnections()
                .filter { it.toWorkerId == instance.id && it.toInputPortId == port.id }
            val bindings = workflow.inputBindings
                .filter { it.workerId == instance.id && it.inputPortId == port.id }
                .map { it.binding }
            // Several artifacts arrive from a per-item upstream worker, from a folder bound to a
            // file port, or from more than one attached source.
            val fanIn = connections.any { workerById[it.fromWorkerId]?.config?.itemization?.isPerItem == true } ||
                (port.kind == ArtifactKind.FILE && bindings.any(::hasUserFolders)) ||
                connections.size + bindings.sumOf(::sourceCount) > 1
            val bound = connections.isNotEmpty() || bindings.isNotEmpty()
            val recommended = port.cardinality == ArtifactCardinality.SINGLE && fanIn
            val reason = when {
                recommended -> "'${port.label}' accepts one artifact but can receive several; running per item over it runs once per artifact."
                port.cardinality == ArtifactCardinality.MANY && bound -> "'${port.label}' takes a list; running per item over it runs once for each of its artifacts."
                port.cardinality == ArtifactCardinality.MANY -> "'${port.label}' takes a list but nothing is attached yet."
                bound -> "'${port.label}' receives a single artifact, so a per-item run would run once."
                else -> "Nothing is attached to '${port.label}' yet."
            }
            Port(
                portId = port.id,
                portLabel = port.label,
                kind = port.kind,
                cardinality = port.cardinality,
                isRequired = port.isRequired(instance.config.parameters),
                isBound = bound,
                recommended = recommended,
                reason = reason,
            )
        }
    }

    private fun hasUserFolders(binding: InputBinding): Boolean = when (binding) {
        is InputBinding.UserFolders -> binding.paths.isNotEmpty()
        is InputBinding.Mixed -> binding.userFolders.isNotEmpty()
        else -> false
    }

    private fun sourceCount(binding: InputBinding): Int = when (binding) {
        is InputBinding.UserFiles -> binding.paths.size
        is InputBinding.UserFolders -> binding.paths.size
        is InputBinding.WorkerOutputs -> binding.refs.size
        is InputBinding.PinnedArtifacts -> binding.refs.size
        is InputBinding.Mixed -> binding.userFiles.size + binding.userFolders.size + binding.workerOutputs.size + binding.pinnedArtifacts.size
    }
}
