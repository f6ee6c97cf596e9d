package com.quameren.desktop.ui.screens.builder.canvas

import com.quameren.desktop.domain.models.builder.CanvasItemKind
import com.quameren.desktop.domain.models.builder.CanvasItemMetadata
import com.quameren.desktop.domain.models.builder.CanvasPosition
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.RunStart
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowInputBinding
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.PinnedArtifactRef
import java.io.File

// Grid position of an item by column and row.
private fun placementAt(column: Int, row: Int): ItemPlacement =
    ItemPlacement(
        x = 420f + column * 460f,
        y = 120f + row * 280f,
    )

// Position in the left-hand column of unbound items.
private fun sidePlacement(row: Int): ItemPlacement =
    ItemPlacement(
        x = 40f,
        y = 40f + row * 155f,
    )

// Places an item left of its anchor, staggered over three rows; without an anchor it goes to the side column.
private fun placementFor(index: Int, anchor: ItemPlacement?): ItemPlacement =
    if (anchor != null) {
        // The x offset is clamped to 40 so the item never lands left of the side column. Index 4
        // gives row 4 % 3 = 1, so y = anchor.y + 118.
        ItemPlacement(
            x = (anchor.x - 340f).coerceAtLeast(40f),
            y = anchor.y + (index % 3) * 118f,
        )
    } else {
        // The side column grows downward by index, so index 2 gives y = 40 + 2 * 155 = 350.
        sidePlacement(index)
    }

private fun placementOf(position: CanvasPosition): ItemPlacement =
    ItemPlacement(
        x = position.x,
        y = position.y,
    )

private fun startLabel(workflow: Workflow, rootIds: Set<String>): String =
    when (val runStart = workflow.runStart) {
        RunStart.WorkflowStart -> {
            // If no worker matches the root ids, the joined string is blank and becomes "no root
            // workers".
            val roots = workflow.workers.filter { it.id in rootIds }
                .joinToString(", ") { it.displayName ?: it.effectiveDisplayName ?: "no root workers" }
                .ifBlank { "no root workers" }
            "Workflow start: $roots"
        }

        is RunStart.WorkerStart -> {
            val worker = workflow.workers.firstOrNull { it.id == runStart.workerId }
            val workerName = worker?.let { it.displayName ?: it.effectiveDisplayName } ?: "missing worker"
            "Assigned run from here: $workerName"
        }

        is RunStart.ControlStart -> {
            val controlName = workflow.controls.firstOrNull { it.id == runStart.controlId }?.name ?: "missing Route"
            "Assigned run from Route: $controlName"
        }
    }

private fun artifactItems(
    workflow: Workflow,
    placements: Map<String, ItemPlacement>,
    rootDir: File,
    pinnedRefs: Set<PinnedArtifactRef>,
): List<ArtifactItem> {
    // Only workspace-level static items tied to a worker are kept here. Items sharing the same
    // BindingKey collapse to the last one.
    val staticBindings = workflow.canvasItems
        .filter { it.runId == null && it.workerId != null && it.path != null }
        .filter { it.kind == CanvasItemKind.STATIC_FILE || it.kind == CanvasItemKind.STATIC_FOLDER }
        .associateBy { BindingKey(it.workerId!!, it.inputPortId, it.path!!, it.kind) }
    val artifactsFromInputs = workflow.inputBindings.flatMapIndexed { index, binding ->
        bindingItems(binding, index, placements, rootDir, pinnedRefs, staticBindings)
    }
    // Items that have a workerId are already covered through the input bindings. Only unbound,
    // non-run items are added here, and kinds other than static file or folder are dropped.
    return artifactsFromInputs + workflow.canvasItems
        .filter { it.runId == null && it.workerId == null }
        .mapNotNull { item ->
            when (item.kind) {
                CanvasItemKind.STATIC_FILE -> item.path?.let { path ->
                    createItem(
                        id = "canvas_item_${item.id}",
                        path = path,
                        placement = placementOf(item.position),
                        kind = ItemSource.STATIC_FILE,
                        artifactKind = ArtifactKind.FILE,
                        manifestPath = item.id,
                        rootDir = rootDir,
                    )
                }

                CanvasItemKind.STATIC_FOLDER -> item.path?.let { path ->
                    createItem(
                        id = "canvas_item_${item.id}",
                        path = path,
                        placement = placementOf(item.position),
                        kind = ItemSource.STATIC_FOLDER,
                        artifactKind = ArtifactKind.FOLDER,
                        manifestPath = item.id,
                        rootDir = rootDir,
                    )
                }

                else -> null
            }
        }
}

private fun pinnedArtifactItems(
    artifacts: List<PinnedArtifact>,
    bindings: List<WorkflowInputBinding>,
    placements: Map<String, ItemPlacement>,
    metadata: List<CanvasItemMetadata>,
): List<ArtifactItem> {
    // If a ref is selected by several bindings, toMap keeps the last binding, so only that binding
    // anchors and wires the artifact.
    val refToBinding = bindings.flatMap { binding ->
        selectPinnedRefs(binding.binding).map { ref -> ref to binding }
    }.toMap()

    val metadataById = metadata
        .filter { it.kind == CanvasItemKind.PINNED_ARTIFACT && it.runId == null }
        .associateBy { it.id }

    return artifacts.mapIndexed { index, artifact ->
        val binding = refToBinding[artifact.toRef()]
        // A saved position for this pin wins over the computed one. Without one, the pin goes next
        // to its bound worker or into the side column.
        val itemMetadata = metadataById[artifact.id]
        // The missing flag reflects whether the path exists on disk each time the items are built.
        ArtifactItem(
            id = "pin_${artifact.id}",
            name = artifact.label?.takeIf { it.isNotBlank() } ?: File(artifact.path).name.ifBlank { "Pinned artifact" },
            kind = artifact.kind,
            source = ItemSource.PINNED_ARTIFACT,
            placement = itemMetadata?.position?.let(::placementOf)
                ?: placementFor(index, binding?.let { placements[it.workerId] }),
            workerId = artifact.id,
            outputPortId = artifact.runRelativePath ?: artifact.path,
            path = artifact.path,
            format = artifact.format,
            workerInputId = binding?.let { "${it.workerId}.${it.inputPortId}" },
            sourceRef = "${artifact.runId}/${artifact.workerId}.${artifact.outputPortId}",
            pinnedArtifactId = artifact.id,
            pinnedRef = artifact.toRef(),
            inputWorkerId = binding?.workerId,
            inputPortId = binding?.inputPortId,
            missing = !File(artifact.path).exists(),
        )
    }
}
