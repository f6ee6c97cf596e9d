package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File

// Builds one output-artifact item per worker output port of the run, with its placement, labels and flags.
private fun buildOutputArtifactItems(
    manifest: WorkflowRunManifest,
    workflow: Workflow,
    workerPlacements: Map<String, ItemPlacement>,
    metadataItems: List<CanvasItemMetadata>,
): List<ArtifactItem> {
    val workerNames = workflow.workers.associate { it.id to (it.displayName ?: it.effectiveDisplayName) }
    val artifactMetadataByPort = metadataItems
        .filter {
            it.kind == CanvasItemKind.OUTPUT_ARTIFACT &&
                it.runId == manifest.runId &&
                it.workerId != null &&
                it.outputPortId != null
        }
        .associateBy { it.workerId!! to it.outputPortId!! }
    val portKinds = manifest.portSchemaSnapshots
        .flatMap { snapshot -> snapshot.outputPorts.map { port -> (snapshot.workerId to port.id) to port.kind } }
        .toMap()
    val metadataByLayoutKey = indexByLayoutKey(metadataItems, manifest.runId)
    val primaryOutput = workflow.effectivePrimaryOutput()
    // Without an explicit port, the primary output falls back to the worker's first port that has artifacts.
    val primaryPortId = primaryOutput?.let { output ->
        output.outputPortId ?: manifest.outputManifests
            .firstOrNull { it.workerId == output.workerId }
            ?.outputsByPort
            ?.values
            ?.let { ports -> ports.firstOrNull { it.artifacts.isNotEmpty() } ?: ports.firstOrNull() }
            ?.outputPortId
    }

    return manifest.outputManifests.flatMap { workerManifest ->
        workerManifest.outputsByPort.values.mapIndexed { index, portManifest ->
            val artifacts = portManifest.artifacts
            val firstArtifact = artifacts.firstOrNull()
            // Kind comes from the first artifact, then the port schema snapshot, then FILE.
            val kind = firstArtifact?.kind
                ?: portKinds[workerManifest.workerId to portManifest.outputPortId]
                ?: ArtifactKind.FILE
            // One artifact links to its own path, several to the first artifact's parent folder,
            // and none to nothing.
            val directoryPath = when {
                artifacts.size == 1 -> firstArtifact?.path
                firstArtifact != null -> File(firstArtifact.path).parentFile?.absolutePath
                else -> null
            }
            val workerName = workerNames[workerManifest.workerId] ?: workerManifest.workerId
            val layoutKey = outputKey(workerManifest.workerId, portManifest.outputPortId)
            // Metadata found by layout key wins over metadata matched only by the worker and port
            // pair.
            val savedMetadata = metadataByLayoutKey[layoutKey]
                ?: artifactMetadataByPort[workerManifest.workerId to portManifest.outputPortId]
            val extras = ItemExtras(manifest.runId, workerManifest.workerId, portManifest.outputPortId)
            val node = CanvasNode(
                manifest.runId,
                layoutKey,
                CanvasItemKind.OUTPUT_ARTIFACT,
                workerManifest.workerId,
                outputPortId = portManifest.outputPortId,
                outputPortLabel = portManifest.outputPortLabel,
            )
            // One id per run, worker and port combination.
            val id = "run_${manifest.runId}_${workerManifest.workerId}_${portManifest.outputPortId}"
            // Saved position first, then next to the producing worker, then a fallback column.
            val placement = savedMetadata?.position?.let { toPlacement(it) }
                ?: workerPlacements[workerManifest.workerId]?.let { anchor ->
                    ItemPlacement(anchor.x + 430f, anchor.y + index * 118f)
                }
                ?: ItemPlacement(940f, 120f + index * 155f)
            val metadataId = savedMetadata?.id
            val path = firstArtifact?.runRelativePath ?: "No artifacts captured"
            val format = firstArtifact?.format
            val itemCount = artifacts.mapNotNull { it.itemId }.distinct().size
            // Counts distinct itemIds. For example, 3 artifacts from 2 items gives "3 files · from
            // 2 items", and with no itemIds it gives "3 items".
            val subtitle = itemCount.takeIf { it > 0 }?.let { count ->
                "${artifacts.size} file${if (artifacts.size == 1) "" else "s"} \u00b7 from $count item${if (count == 1) "" else "s"}"
            } ?: "${artifacts.size} item${if (artifacts.size == 1) "" else "s"}"
            val description = "$workerName.${portManifest.outputPortLabel}"
            // Only ports with artifacts get a group.
            val group = if (artifacts.isNotEmpty()) {
                ItemGroup(manifest.runId, workerManifest.workerId, portManifest.outputPortId)
            } else {
                null
            }
            // Checks the disk each time items are built; a port with no artifacts is never
            // flagged.
            val hasMissingFiles = artifacts.any { !File(it.path).exists() }
            val isPrimaryOutput = primaryOutput?.workerId == workerManifest.workerId &&
                primaryPortId == portManifest.outputPortId
            // True only when the effective primary output is the workflow's own primaryOutput, so
            // a fallback-derived primary sets isPrimaryOutput but never this flag.
            val isExplicitPrimaryOutput = primaryOutput != null &&
                primaryOutput == workflow.primaryOutput &&
                primaryOutput.workerId == workerManifest.workerId &&
                primaryPortId == portManifest.outputPortId
            ArtifactItem(
                id,
                portManifest.outputPortLabel,
                ItemSource.OUTPUT_ARTIFACT,
                kind,
                placement,
                metadataId,
                path,
                directoryPath,
                format,
                subtitle,
                description,
                manifest.runId,
                group = group,
                nodeBinding = extras,
                runNode = node,
                hasMissingFiles = hasMissingFiles,
                isPrimaryOutput = isPrimaryOutput,
                isExplicitPrimaryOutput = isExplicitPrimaryOutput,
            )
        }
    }
}
