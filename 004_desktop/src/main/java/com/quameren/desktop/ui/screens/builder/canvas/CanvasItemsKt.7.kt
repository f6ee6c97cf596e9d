package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort

// Resolves both ends of a connection; a missing worker, schema or port falls back to a placeholder port.
private fun resolveConnection(
    connection: WorkflowConnection,
    connectionId: String,
    workflow: Workflow,
    registry: WorkerTypeRegistry,
    context: EdgeContext,
): ResolvedConnection {
    val fromInstance = workflow.workers.firstOrNull { it.id == connection.fromWorkerId }
    // A missing outer instance and an unknown type, schema or port both end in the same
    // placeholder, so the edge still renders with the stored port id.
    val fromPort = fromInstance?.let {
        registry.findWorkerType(it.workerTypeId)
            ?.schema
            ?.effectiveOutputPorts()
            ?.firstOrNull { port -> port.id == connection.fromOutputPortId }
            ?: unknownOutputPort(connection.fromOutputPortId)
    } ?: unknownOutputPort(connection.fromOutputPortId)
    val toInstance = workflow.workers.firstOrNull { it.id == connection.toWorkerId }
    val toPort = toInstance?.let {
        registry.findWorkerType(it.workerTypeId)
            ?.schema
            ?.effectiveInputPorts()
            ?.firstOrNull { port -> port.id == connection.toInputPortId }
            ?: unknownInputPort(connection.toInputPortId)
    } ?: unknownInputPort(connection.toInputPortId)
    // Each endpoint shows displayName before effectiveDisplayName, and shows the raw worker id
    // when no instance matches.
    return ResolvedConnection(
        connectionId,
        connection.fromWorkerId,
        connection.fromOutputPortId,
        connection.toWorkerId,
        connection.toInputPortId,
        PortEndpoint(
            fromInstance?.let { it.displayName ?: it.effectiveDisplayName } ?: connection.fromWorkerId,
            fromPort.label,
            fromPort.kind,
            fromPort.cardinality,
            fromPort.producedFormats,
        ),
        PortEndpoint(
            toInstance?.let { it.displayName ?: it.effectiveDisplayName } ?: connection.toWorkerId,
            toPort.label,
            toPort.kind,
            toPort.cardinality,
            toPort.acceptedFormats,
        ),
        context,
    )
}

/**
 * The placeholder accepts any format as a single folder, so an unresolved port still has a kind,
 * cardinality and format to show.
 */
private fun unknownInputPort(portId: String): WorkerInputPort =
    WorkerInputPort(
        id = portId,
        label = "Unknown input",
        kind = ArtifactKind.FOLDER,
        cardinality = ArtifactCardinality.SINGLE,
        acceptedFormats = listOf(ArtifactFormat.any()),
    )

private fun unknownOutputPort(portId: String): WorkerOutputPort =
    WorkerOutputPort(
        id = portId,
        label = "Unknown output",
        kind = ArtifactKind.FOLDER,
        cardinality = ArtifactCardinality.SINGLE,
        producedFormats = listOf(ArtifactFormat.any()),
    )

/**
 * Mixed sums all four of its lists, and an empty binding counts 0.
 */
private fun countBindingItems(binding: InputBinding): Int = when (binding) {
    is InputBinding.UserFiles -> binding.paths.size
    is InputBinding.UserFolders -> binding.paths.size
    is InputBinding.WorkerOutputs -> binding.refs.size
    is InputBinding.PinnedArtifacts -> binding.refs.size
    is InputBinding.Mixed -> binding.userFiles.size + binding.userFolders.size +
        binding.workerOutputs.size + binding.pinnedArtifacts.size
}

/**
 * Only PinnedArtifacts and Mixed carry pinned refs. Every other binding yields an empty list.
 */
private fun selectPinnedRefs(binding: InputBinding): List<PinnedArtifactRef> =
    when (binding) {
        is InputBinding.PinnedArtifacts -> binding.refs
        is InputBinding.Mixed -> binding.pinnedArtifacts
        else -> emptyList()
    }

private fun intOrZero(value: Int?): Int = value ?: 0

/**
 * Keys are (worker id, port id) pairs, and an absent key counts as zero. For example, 2 files and
 * no folder entry gives 2.
 */
private fun countForPort(
    fileCounts: Map<Pair<String, String>, Int>,
    instance: WorkerInstance,
    folderCounts: Map<Pair<String, String>, Int>,
    portId: String,
): Int =
    intOrZero(fileCounts[instance.id to portId]) +
        intOrZero(folderCounts[instance.id to portId])

/**
 * Null becomes empty text rather than the string "null".
 */
private fun Any?.asText(): CharSequence = this?.toString().orEmpty()
private fun Any?.asDisplayText(): CharSequence = this?.toString().orEmpty()
private fun Map.Entry<*, *>.formatEntry(): CharSequence = "$key=$value"

private val WorkerInstance.displayNameOf: CharSequence
    get() = displayName ?: effectiveDisplayName

/**
 * The key's kind comes from isFolder, so the same path bound as a file and as a folder gives two
 * separate metadata entries.
 */
private fun Map<BindingKey, CanvasItemMetadata>.findBindingMetadata(
    binding: WorkflowInputBinding,
    value: String,
    isFolder: Boolean,
): CanvasItemMetadata? =
    this[
        BindingKey(
            binding.workerId,
            binding.inputPortId,
            value,
            if (isFolder) CanvasItemKind.STATIC_FOLDER else CanvasItemKind.STATIC_FILE,
        ),
    ]
