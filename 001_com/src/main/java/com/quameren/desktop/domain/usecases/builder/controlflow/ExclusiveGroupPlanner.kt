/*
 * Gathers every source feeding each target input port, from effective connections and from
 * worker-output input bindings, and builds one candidate ControlAction per port with at least two
 * distinct sources. Each candidate becomes a group with a deterministic id, is added to a copy of
 * the workflow, and is run through ControlFlowValidator. The workflow passed in is never modified,
 * and the returned actions are ordered by target.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import java.util.UUID

/**
 * Propõe grupos exclusivos para portas de entrada que recebem duas ou mais fontes e ainda não têm grupo.
 * Não grava nada sozinho: devolve só as ControlActions cujo grupo o compilador de fluxo aceita.
 */
class ExclusiveGroupPlanner(
    private val graphSource: WorkerTypeRegistry,
) {
    fun planGroups(
        workflow: Workflow,
        controlId: String,
    ): List<ControlAction> {
        // An unknown controlId, or a control that is not a Route, yields an empty list.
        val route = workflow.controls.firstOrNull { it.id == controlId } as? WorkflowControl.Route
            ?: return emptyList()

        // A port that is already the target of any exclusive group is skipped, whichever route
        // that group belongs to.
        val existingTargets = workflow.exclusiveInputGroups
            .mapTo(mutableSetOf()) { TargetPortRef(it.targetWorkerId, it.targetInputPortId) }

        val sourcesByTarget = linkedMapOf<TargetPortRef, MutableList<OutputPortRef>>()
        workflow.effectiveConnections().forEach { connection ->
            sourcesByTarget
                .getOrPut(TargetPortRef(connection.toWorkerId, connection.toInputPortId)) { mutableListOf() }
                .add(OutputPortRef(connection.fromWorkerId, connection.fromOutputPortId))
        }
        // WorkerOutputs and Mixed bindings contribute their worker output refs; other binding
        // kinds add nothing beyond an empty entry, which the size check below drops.
        workflow.inputBindings.forEach { binding ->
            val refs = when (val current = binding.binding) {
                is InputBinding.WorkerOutputs -> current.refs
                is InputBinding.Mixed -> current.workerOutputs
                else -> emptyList()
            }
            sourcesByTarget
                .getOrPut(TargetPortRef(binding.workerId, binding.inputPortId)) { mutableListOf() }
                .addAll(refs)
        }

        return sourcesByTarget.mapNotNull { (target, rawSources) ->
            if (target in existingTargets) return@mapNotNull null
            // A source that appears both as a connection and in a binding counts once, so a port
            // fed by A:out through both paths has one source and gets no group.
            val sources = rawSources.distinct()
            if (sources.size < 2) return@mapNotNull null

            val action = ControlAction(
                routeId = route.id,
                joinId = route.matchingJoinId,
                targetWorkerId = target.workerId,
                targetInputPortId = target.inputPortId,
                sources = sources,
            )
            val group = ExclusiveGroupFactory.create(
                action = action,
                groupId = computeDigest(action),
            )
            // Each candidate is checked against the original groups plus only itself, so two
            // accepted candidates are never validated together.
            val proposed = workflow.copy(exclusiveInputGroups = workflow.exclusiveInputGroups + group)
            val compiled = ControlFlowValidator().analyze(proposed)
                .exclusiveGroupsByTargetPort[target]
            // The action is kept only if the validator keeps exactly this definition for the port;
            // a missing group or a different one rejects it.
            if (compiled?.definition == group) action else null
        }.sortedWith(
            Comparator { a, b ->
                compareValuesBy(a, b, ControlAction::targetWorkerId, ControlAction::targetInputPortId)
            },
        )
    }

    private companion object {
        /**
         * Builds a payload such as "r1|B|in|A:out|C:out" for route r1, target B/in and sources
         * A:out and C:out; sorting the sources means their order does not change the id, and the
         * join id is not part of it.
         */
        fun computeDigest(action: ControlAction): String {
            val payload = buildString {
                append(action.routeId).append('|')
                append(action.targetWorkerId).append('|')
                append(action.targetInputPortId)
                action.sources
                    .sortedWith { a, b -> compareValuesBy(a, b, OutputPortRef::workerId, OutputPortRef::outputPortId) }
                    .forEach { source ->
                        append('|').append(source.workerId).append(':').append(source.outputPortId)
                    }
            }
            val bytes = payload.toByteArray(Charsets.UTF_8)
            // nameUUIDFromBytes yields a name-based UUID, so the same payload always produces the
            // same group id.
            return UUID.nameUUIDFromBytes(bytes).toString()
        }
    }
}
