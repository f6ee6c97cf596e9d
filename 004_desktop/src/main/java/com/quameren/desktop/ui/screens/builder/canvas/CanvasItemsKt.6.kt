package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputBinding
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import java.io.File

/**
 * A null runId yields no layouts at all. Items without a layoutKey are skipped, and when two items
 * share a key, associateBy keeps the last one.
 */
private fun List<CanvasItemMetadata>.indexByLayoutKey(runId: String?): Map<String, CanvasItemMetadata> {
    if (runId == null) return emptyMap()
    return filter { item -> item.runId == runId && item.layoutKey != null }
        .associateBy { item -> item.layoutKey!! }
}

private fun workerKey(workerId: String): String = "worker_$workerId"

private fun controlKey(controlId: String): String = "control_$controlId"

/**
 * Builds keys such as "output_w1_p2" for worker "w1" and port "p2".
 */
private fun outputKey(workerId: String, portId: String): String = "output_${workerId}_$portId"

/** Разрешает layout для item по canvasItemId (статические) или id (остальные). */
private fun List<ArtifactItem>.withLayout(
    runId: String?,
    layouts: Map<String, CanvasItemMetadata>
): List<ArtifactItem> {
    // Without a run the items come back unchanged and get no CanvasNode.
    if (runId == null) return this
    return map { item ->
        val key = item.itemKey()
        val layout = layouts[key]
        val metaPlacement = layout?.position?.toPlacement()
        // A saved position overrides the computed placement. The node's location uses the file
        // path when present and falls back to the display location.
        val placement = metaPlacement ?: item.placement
        item.copy(
            placement = placement,
            node = CanvasNode(
                runId = runId,
                itemKey = key,
                kind = item.source.toCanvasItemKind(),
                workerId = item.workerId,
                inputPortId = item.inputPortId,
                location = item.path ?: item.location,
                title = item.title
            )
        )
    }
}

/**
 * A saved canvasItemId takes precedence over the artifact id. The "canvas_item_" and "artifact_"
 * prefixes keep these keys apart from the worker_, control_ and output_ keys.
 */
private fun ArtifactItem.itemKey(): String = canvasItemId?.let { "canvas_item_$it" } ?: "artifact_$id"

/**
 * This when has no else branch, so adding an ItemSource value fails to compile until it is mapped
 * here.
 */
private fun ItemSource.toCanvasItemKind(): CanvasItemKind = when (this) {
    ItemSource.STATIC_FILE -> CanvasItemKind.STATIC_FILE
    ItemSource.STATIC_FOLDER -> CanvasItemKind.STATIC_FOLDER
    ItemSource.PINNED_ARTIFACT -> CanvasItemKind.PINNED_ARTIFACT
    ItemSource.OUTPUT_ARTIFACT -> CanvasItemKind.OUTPUT_ARTIFACT
}

private fun bindingItems(
    binding: WorkflowInputBinding,
    index: Int,
    placements: Map<String, ItemPlacement>,
    baseDir: File?,
    pinned: Set<PinnedArtifactRef>,
    metadata: Map<BindingKey, CanvasItemMetadata>
): List<ArtifactItem> {
    // WorkerOutputs bindings produce no items here. Each other branch builds its ids from the
    // binding index, which keeps ids from different bindings apart.
    return when (val input = binding.binding) {
        is InputBinding.UserFiles -> input.paths.mapIndexed { i, path ->
            val itemMetadata = metadata.findBindingMetadata(binding, path, isFolder = false)
            val metaPlacement = itemMetadata?.position?.toPlacement()
            // A saved metadata position wins; otherwise the slot is the binding index plus the
            // path's position in the list.
            val placement = metaPlacement ?: placementAt(index + i, placements[binding.workerId])
            createItem(
                key = "binding_${index}_file_$i",
                path = path,
                placement = placement,
                source = ItemSource.STATIC_FILE,
                kind = ArtifactKind.FILE,
                canvasItemId = itemMetadata?.id,
                description = "${binding.workerId}.${binding.inputPortId}",
                workerId = binding.workerId,
                inputPortId = binding.inputPortId,
                baseDir = baseDir
            )
        }
        is InputBinding.UserFolders -> input.paths.mapIndexed { i, path ->
            val itemMetadata = metadata.findBindingMetadata(binding, path, isFolder = true)
            val metaPlacement = itemMetadata?.position?.toPlacement()
            val placement = metaPlacement ?: placementAt(index + i, placements[binding.workerId])
            createItem(
                key = "binding_${index}_folder_$i",
                path = path,
                placement = placement,
                source = ItemSource.STATIC_FOLDER,
                kind = ArtifactKind.FOLDER,
                canvasItemId = itemMetadata?.id,
                description = "${binding.workerId}.${binding.inputPortId}",
                workerId = binding.workerId,
                inputPortId = binding.inputPortId,
                baseDir = baseDir
            )
        }
        is InputBinding.PinnedArtifacts -> input.refs
            .filterNot { pinned.contains(it) }
            .mapIndexed { i, ref ->
                ArtifactItem(
                    id = "binding_${index}_pin_$i",
                    title = "Pinned ${ref.outputPortId}",
                    source = ItemSource.PINNED_ARTIFACT,
                    kind = ArtifactKind.FILE,
                    placement = placementAt(index + i, placements[binding.workerId]),
                    location = "run ${ref.runId}",
                    description = "${binding.workerId}.${binding.inputPortId}",
                    sourceOutput = "${ref.workerId}.${ref.outputPortId}",
                    pinnedRef = ref,
                    workerId = binding.workerId,
                    inputPortId = binding.inputPortId
                )
            }
        is InputBinding.WorkerOutputs -> emptyList()
        is InputBinding.Mixed -> {
            val files = input.userFiles.mapIndexed { i, path ->
                val itemMetadata = metadata.findBindingMetadata(binding, path, isFolder = false)
                val metaPlacement = itemMetadata?.position?.toPlacement()
                val placement = metaPlacement ?: placementAt(index + i, placements[binding.workerId])
                createItem(
                    key = "binding_${index}_mixed_file_$i",
                    path = path,
                    placement = placement,
                    source = ItemSource.STATIC_FILE,
                    kind = ArtifactKind.FILE,
                    canvasItemId = itemMetadata?.id,
                    description = "${binding.workerId}.${binding.inputPortId}",
                    workerId = binding.workerId,
                    inputPortId = binding.inputPortId,
                    baseDir = baseDir
                )
            }
            val folders = input.userFolders.mapIndexed { i, path ->
                val itemMetadata = metadata.findBindingMetadata(binding, path, isFolder = true)
                val metaPlacement = itemMetadata?.position?.toPlacement()
                // Folder slots continue after the file slots, so files and folders of one binding
                // never share a slot. For example, index 2 with three files puts the first folder
                // at slot 5.
                val placement = metaPlacement ?: placementAt(index + files.size + i, placements[binding.workerId])
                createItem(
                    key = "binding_${index}_mixed_folder_$i",
                    path = path,
                    placement = placement,
                    source = ItemSource.STATIC_FOLDER,
                    kind = ArtifactKind.FOLDER,
                    canvasItemId = itemMetadata?.id,
                    description = "${binding.workerId}.${binding.inputPortId}",
                    workerId = binding.workerId,
                    inputPortId = binding.inputPortId,
                    baseDir = baseDir
                )
            }
            // Refs already in the pinned set are dropped before numbering, so the "_pin_$i" ids
            // and slots count only the refs that remain. Pinned items never read saved metadata;
            // their placement is always computed.
            val pins = input.pinnedArtifacts
                .filterNot { pinned.contains(it) }
                .mapIndexed { i, ref ->
                    ArtifactItem(
                        id = "binding_${index}_mixed_pin_$i",
                        title = "Pinned ${ref.outputPortId}",
                        source = ItemSource.PINNED_ARTIFACT,
                        kind = ArtifactKind.FILE,
                        placement = placementAt(index + files.size + folders.size + i, placements[binding.workerId]),
                        location = "run ${ref.runId}",
                        description = "${binding.workerId}.${binding.inputPortId}",
                        sourceOutput = "${ref.workerId}.${ref.outputPortId}",
                        pinnedRef = ref,
                        workerId = binding.workerId,
                        inputPortId = binding.inputPortId
                    )
                }
            files + folders + pins
        }
    }
}

private fun createItem(
    key: String,
    path: String,
    placement: ItemPlacement,
    source: ItemSource,
    kind: ArtifactKind,
    canvasItemId: String? = null,
    description: String? = null,
    workerId: String? = null,
    inputPortId: String? = null,
    baseDir: File? = null
): ArtifactItem {
    val file = File(path)
    // File.name is blank for paths such as "" or "/", so the whole path is shown instead.
    val title = file.name.ifBlank { path }
    // The item is flagged rather than dropped, so a missing file still appears on the canvas.
    val missing = !artifactExists(path, baseDir)
    return ArtifactItem(
        id = key,
        title = title,
        source = source,
        kind = kind,
        placement = placement,
        canvasItemId = canvasItemId,
        location = path,
        path = path,
        description = description,
        workerId = workerId,
        inputPortId = inputPortId,
        isMissing = missing
    )
}

/**
 * Absolute paths are checked as they are. Relative paths resolve against baseDir when one is
 * given, and otherwise against the process working directory.
 */
private fun artifactExists(path: String, baseDir: File?): Boolean {
    val file = File(path)
    return if (file.isAbsolute) {
        file.exists()
    } else {
        baseDir?.let { File(it, path).exists() } ?: file.exists()
    }
}

/**
 * A missing description becomes an empty subtitle rather than null.
 */
private fun inputPortView(
    port: WorkerInputPort,
    requiredCount: Int,
    optionalCount: Int,
    optionalIndex: Int,
    inputFormats: List<String>,
    edgeContext: EdgeContext
): PinLayout = PinLayout(
    id = port.id,
    label = port.label,
    subtitle = port.description ?: "",
    kind = port.kind,
    cardinality = port.cardinality,
    formats = port.acceptedFormats,
    required = port.required,
    requiredCount = requiredCount,
    optionalCount = optionalCount,
    optionalIndex = optionalIndex,
    inputFormats = inputFormats,
    edgeContext = edgeContext
)

/**
 * Outputs are always marked required, and outputCount fills requiredCount, so every output pin is
 * laid out in the required group.
 */
private fun outputPortView(
    port: WorkerOutputPort,
    outputCount: Int,
    edgeContext: EdgeContext
): PinLayout = PinLayout(
    id = port.id,
    label = port.label,
    subtitle = port.description ?: "",
    kind = port.kind,
    cardinality = port.cardinality,
    formats = port.producedFormats,
    required = true,
    requiredCount = outputCount,
    edgeContext = edgeContext
)
