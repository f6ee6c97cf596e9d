/*
 * Renders the builder's FILES panel: a toolbar, an optional run-result section, a pinned-outputs
 * section and an indented, lazily listed file tree, with external files accepted by drag and drop.
 * FoldersOverview takes the tree and the set of expanded paths from its caller, flattenVisible
 * turns them into ordered Category rows, buildFilesList emits the sections and then one item per
 * row keyed by path, and FileTreeRow draws each row and sends clicks and toggles back through
 * callbacks. The panel keeps only a drag-hover flag and a delete-confirmation flag of its own;
 * expansion state lives with the caller. For drags, fileTransferable tags internal drags with
 * DragSourceFlavor, isFileDrop uses that tag to accept only external file lists, and
 * filesFromTransferable extracts the files that onDrop hands one by one to onDropFile.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.ContextMenuArea
import androidx.compose.foundation.ContextMenuItem
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropTarget
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.UnfoldLess
import androidx.compose.material.icons.filled.UnfoldMore
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropEvent
import androidx.compose.ui.draganddrop.DragAndDropTarget
import androidx.compose.ui.draganddrop.awtTransferable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.ui.screens.builder.FileTreeNode
import com.quameren.desktop.ui.navigation.TooltipComponents
import org.koin.compose.koinInject
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException
import java.io.File

/**
 * Lowercased extensions that get the image icon in iconForKind and the tertiary tint in
 * fileIconColor; entries carry no leading dot.
 */
private val imageExtensions = setOf("png", "jpg", "jpeg", "gif", "webp", "svg", "bmp", "ico")

/**
 * Extensions that get the document icon; fileIconColor does not check this set, so these files
 * keep the default onSurfaceVariant tint.
 */
private val textExtensions = setOf(
    "txt", "md", "json", "xml", "yaml", "yml",
    "kt", "java", "py", "js", "ts", "html", "css", "sql",
)

/**
 * Custom flavor used ONLY to filter our own internal drags out of the FILES-panel
 * drop target. Internal file-list drags (to the canvas) carry both
 * `javaFileListFlavor` AND this flavor, so the panel's target can reject them
 * while still accepting external Finder drops (which carry only the file list).
 */
internal val DragSourceFlavor = DataFlavor(
    ImportPreview::class.java,
    "Quill Files panel drag source",
)

/**
 * Delegates to iconForKind so tree nodes and plain Files share one extension-to-icon mapping.
 */
private fun iconForNode(node: FileTreeNode): ImageVector = iconForKind(node.isDirectory, node.extension)

/**
 * Takes the text after the last dot, lowercased, so "Report.PDF" gives "pdf"; a name with no dot
 * gives "", which matches no set and falls through to the generic file icon.
 */
private val FileTreeNode.extension: String
    get() = name.substringAfterLast('.', "").lowercase()

/**
 * Kotlin's File.extension is also the text after the last dot of the name; isDirectory asks the
 * file system, so a path that does not exist is treated as a file.
 */
internal fun iconForFile(file: File): ImageVector =
    iconForKind(file.isDirectory, file.extension.lowercase())

/**
 * The directory check comes first, so a folder named "assets.png" still gets the folder icon.
 */
private fun iconForKind(isDirectory: Boolean, extension: String): ImageVector = when {
    isDirectory -> Icons.Filled.Folder
    extension in imageExtensions -> Icons.Filled.Image
    extension in textExtensions -> Icons.Filled.Description
    extension == "pdf" -> Icons.Filled.PictureAsPdf
    else -> Icons.AutoMirrored.Filled.InsertDriveFile
}

/**
 * Mirrors the order in iconForKind but has only three special cases: folders, images and PDFs;
 * everything else, text files included, uses onSurfaceVariant.
 */
@Composable
private fun fileIconColor(node: FileTreeNode): Color {
    return when {
        node.isDirectory -> MaterialTheme.colorScheme.primary
        node.extension in imageExtensions -> MaterialTheme.colorScheme.tertiary
        node.extension == "pdf" -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/** Stable key for a visible file-tree row: its path. */
private fun rowKey(row: Category): Any = row.node.path

/** Single content type for all file-tree rows so Compose can share compositions. */
private const val FILE_ROW_CONTENT_TYPE = "file-tree-row"

/**
 * Returns the same constant for every row, directories and files alike, since FileTreeRow draws
 * both kinds.
 */
private fun rowContentType(row: Category): Any = FILE_ROW_CONTENT_TYPE

/**
 * Flatten the visible portion of the file tree into an ordered list of rows, honouring the
 * expanded-paths set. A directory's children are only included when that directory is in
 * [expandedPaths].
 */
internal fun flattenVisible(
    root: FileTreeNode,
    expandedPaths: Set<String>,
): List<Category> {
    // Depth-first, pre-order walk that includes the root at depth 0. Example: root expanded with
    // children a (a collapsed directory holding x) and b gives root@0, a@1, b@1; x is left out
    // because a is not in expandedPaths.
    return buildList {
        appendVisible(this, expandedPaths, root, 0)
    }
}

/**
 * Appends the node, then its children in their list order, one depth deeper; recursion depth
 * equals the depth of the expanded part of the tree.
 */
private fun appendVisible(
    out: MutableList<Category>,
    expandedPaths: Set<String>,
    node: FileTreeNode,
    depth: Int,
) {
    out += Category(node = node, depth = depth)
    // A collapsed directory still gets its own row; a path in expandedPaths that names a file is
    // ignored because isDirectory is checked first.
    if (node.isDirectory && node.path in expandedPaths) {
        for (child in node.children) {
            appendVisible(out, expandedPaths, child, depth + 1)
        }
    }
}

/**
 * The drag and dialog flags are read through these helpers inside composition, so Compose tracks
 * the read and recomposes when the flag changes.
 */
private fun isDragOver(state: MutableState<Boolean>): Boolean = state.value

private fun setDragOver(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun isConfirmDialogOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setDialogOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Holds no tree state: expansion comes in as expandedPaths and changes go out through
 * onToggleExpand, and a null fileTree shows the empty state instead of the list.
 */
@Composable
fun FoldersOverview(
    fileTree: FileTreeNode?,
    expandedPaths: Set<String>,
    onToggleExpand: (String) -> Unit,
    onExpandAll: () -> Unit,
    onCollapseAll: () -> Unit,
    onFileClick: (String) -> Unit,
    onOpenInExplorer: (String) -> Unit,
    onDropFile: (File) -> Unit,
    onDeleteAllRuns: () -> Unit,
    onCopyPath: (String, Boolean) -> Unit,
    pinnedArtifacts: List<PinnedArtifact> = emptyList(),
    onPinnedArtifactClick: (PinnedArtifact) -> Unit = {},
    onUnpinArtifact: (PinnedArtifact) -> Unit = {},
    runResult: RunSummary? = null,
    modifier: Modifier = Modifier,
    currentWorkflowName: String? = null,
) {
    // Local hover flag; it drives the panel background, the hint banner and the empty-state text.
    val dragOver = remember { mutableStateOf(false) }
    // The analytics tracker is resolved from Koin and is used only for the empty-state event.
    val tracker: AnalyticsTracker = koinInject()

    // Remembered without keys so the same target object is reused across recompositions.
    val dropTarget = remember {
        object : DragAndDropTarget {
            /**
             * Called only for drags that passed isFileDragEvent, so internal drags to the canvas
             * never highlight this panel.
             */
            override fun onStarted(event: DragAndDropEvent) {
                setDragOver(dragOver, true)
            }

            override fun onEnded(event: DragAndDropEvent) {
                setDragOver(dragOver, false)
            }

            /**
             * Clears the highlight before reading the data so a drop that yields no files still
             * removes it. Returns true only when at least one file was found, and hands each file
             * to onDropFile separately, in list order.
             */
            override fun onDrop(event: DragAndDropEvent): Boolean {
                setDragOver(dragOver, false)

                // awtTransferable is deprecated, and the suppression keeps the AWT-based file
                // extraction without a warning.
                @Suppress("DEPRECATION")
                val nativeEvent = event.awtTransferable
                // filesFromTransferable checks isFileDrop again and turns any read failure into an
                // empty list, which makes onDrop report the drop as not accepted.
                val files = filesFromTransferable(nativeEvent)
                return if (files.isNotEmpty()) {
                    files.forEach(onDropFile)
                    true
                } else {
                    false
                }
            }
        }
    }

    // The drop target sits on the whole column, so the toolbar, the list and the empty state all
    // accept drops.
    Column(
        modifier = modifier
            .dragAndDropTarget(
                shouldStartDragAndDrop = ::isFileDragEvent,
                target = dropTarget,
            )
            .background(
                if (isDragOver(dragOver)) {
                    // A light primary tint while a drag hovers; otherwise a faint surfaceVariant
                    // background.
                    MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                } else {
                    MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
                },
            ),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FoldersToolbar(
            onExpandAll = onExpandAll,
            onCollapseAll = onCollapseAll,
            onDeleteAllRuns = onDeleteAllRuns,
        )
        HorizontalDivider()

        // The banner is inserted between the toolbar and the content in both branches, so during a
        // drag it pushes the list down.
        if (isDragOver(dragOver)) {
            FilesPanelDropHint()
            HorizontalDivider()
        }

        if (fileTree != null) {
            // Recomputed only when fileTree or expandedPaths changes by equality, not on every
            // recomposition.
            val baseRows = remember(fileTree, expandedPaths) {
                flattenVisible(fileTree, expandedPaths)
            }
            // Spaces become underscores to match folder names, e.g. "My Flow" → "My_Flow"; with no
            // workflow name the value is null and no row is bolded.
            val workflowFolder = remember(currentWorkflowName) {
                currentWorkflowName?.replace(" ", "_")
            }
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(vertical = 4.dp),
            ) {
                // The LazyListScope receiver is passed explicitly because buildFilesList is a
                // plain function, not an extension on the scope.
                buildFilesList(
                    result = runResult,
                    pinnedArtifacts = pinnedArtifacts,
                    rows = baseRows,
                    onFileClick = onFileClick,
                    onOpenInExplorer = onOpenInExplorer,
                    onCopyPath = onCopyPath,
                    onPinnedArtifactClick = onPinnedArtifactClick,
                    onUnpinArtifact = onUnpinArtifact,
                    expandedPaths = expandedPaths,
                    onToggleExpand = onToggleExpand,
                    currentWorkflowFolder = workflowFolder,
                    scope = this,
                )
            }
        } else {
            // Keyed on Unit, so the event fires once each time the empty branch enters
            // composition; leaving it and returning fires it again.
            LaunchedEffect(Unit) {
                tracker.track(
                    AnalyticsEvent.EMPTY_STATE_VIEWED,
                    mapOf(
                        AnalyticsKey.EMPTY_STATE_ID to "builder_files_empty",
                        AnalyticsKey.SCREEN to "builder",
                    ),
                )
            }
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // While a drag hovers, the empty state shows "Drop files here" in primary, in
                // addition to the banner above it.
                Text(
                    text = if (isDragOver(dragOver)) "Drop files here" else "No files",
                    color = if (isDragOver(dragOver)) {
                        MaterialTheme.colorScheme.primary
                    } else {
                        MaterialTheme.colorScheme.onSurfaceVariant
                    },
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}

/**
 * "Drop files here" hint banner shown at the top of the FILES panel
 * while a file is hovering over it. Pure decoration — the underlying
 * [dragAndDropTarget] already covers the whole panel.
 */
@Composable
private fun FilesPanelDropHint() {
    // Tonal and shadow elevation are zero, so the banner is set apart only by its container color
    // and thin border.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        shape = MaterialTheme.shapes.small,
        color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.72f),
        contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
        tonalElevation = 0.dp,
        shadowElevation = 0.dp,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.28f)),
    ) {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Icons.Filled.FileUpload,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    "Drop files here",
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    "Release to copy imports into this workflow.",
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}

/**
 * The delete button only opens a confirmation dialog; onDeleteAllRuns runs only when the user
 * confirms.
 */
@Composable
private fun FoldersToolbar(
    onExpandAll: () -> Unit,
    onCollapseAll: () -> Unit,
    onDeleteAllRuns: () -> Unit,
) {
    // Local dialog flag; it is cleared on confirm, on Cancel and on outside dismissal.
    val confirmDialogOpen = remember { mutableStateOf(false) }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "Files",
            style = MaterialTheme.typography.titleSmall,
            color = MaterialTheme.colorScheme.onSurface,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            TooltipComponents.tooltipIconButton(
                onClick = onExpandAll,
                tooltip = "Expand all folders",
                modifier = Modifier.size(28.dp),
                icon = {
                    Icon(
                        Icons.Filled.UnfoldMore,
                        contentDescription = "Expand all",
                        modifier = Modifier.size(16.dp),
                    )
                },
            )
            TooltipComponents.tooltipIconButton(
                onClick = onCollapseAll,
                tooltip = "Collapse all folders",
                modifier = Modifier.size(28.dp),
                icon = {
                    Icon(
                        Icons.Filled.UnfoldLess,
                        contentDescription = "Collapse all",
                        modifier = Modifier.size(16.dp),
                    )
                },
            )
            TooltipComponents.tooltipIconButton(
                onClick = { setDialogOpen(confirmDialogOpen, true) },
                tooltip = "Permanently delete all workflow run output folders",
                modifier = Modifier.size(28.dp),
                icon = {
                    Icon(
                        Icons.Filled.DeleteForever,
                        contentDescription = "Delete run folders",
                        modifier = Modifier.size(16.dp),
                    )
                },
            )
        }
    }

    // The dialog is composed after the toolbar row rather than inside it, and exists only while
    // the flag is set.
    if (isConfirmDialogOpen(confirmDialogOpen)) {
        // Confirm calls onDeleteAllRuns first and then closes the dialog; Cancel and dismissal
        // only close it.
        AlertDialog(
            onDismissRequest = { setDialogOpen(confirmDialogOpen, false) },
            title = { Text("Delete Run Folders?") },
            text = { Text("All workflow run output folders will be permanently deleted. This cannot be undone.") },
            confirmButton = {
                TextButton(
                    onClick = {
                        onDeleteAllRuns()
                        setDialogOpen(confirmDialogOpen, false)
                    },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text("Delete")
                }
            },
            dismissButton = {
                TextButton(onClick = { setDialogOpen(confirmDialogOpen, false) }) {
                    Text("Cancel")
                }
            },
        )
    }
}

/**
 * Workflow result section — the star-marked result step of the latest run, shown above the Files
 * tree.
 */
@Composable
internal fun RunResultSection(
    result: RunSummary,
    onOpen: (nodePath: String) -> Unit,
    onOpenInExplorer: (String) -> Unit,
    onCopyPath: (String, Boolean) -> Unit,
) {
    // A fixed ARGB color rather than a theme color, so the star, header and result row keep the
    // same tint in every theme.
    val resultColor = Color(0xFFB45309)
    // Sized to the row text with a minimum width, not stretched to the full panel width.
    Column(
        modifier = Modifier
            .widthIn(min = 280.dp)
            .width(IntrinsicSize.Max)
            .padding(vertical = 4.dp)
            .testTag("files_run_result_section"),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.Star,
                contentDescription = null,
                tint = resultColor,
                modifier = Modifier.size(15.dp),
            )
            Text(
                if (result.isPrimaryResult) "Result" else "Result (last step)",
                style = MaterialTheme.typography.labelMedium,
                color = resultColor,
            )
        }
        // The tooltip-wrapped row is built as a lambda so the same content can be shown with or
        // without the context menu below.
        val resultTooltip: @Composable () -> Unit = {
            val resultHint = if (result.primaryResultPath != null) {
                "The workflow's primary result from ${result.workflowName}. Click to open. Right-click for path actions."
            } else {
                "The workflow's primary result step produced no files in ${result.workflowName}."
            }
            TooltipComponents.delayedTooltipSimple(text = resultHint) {
                val resultPath = result.primaryResultPath
                // Clicking is disabled when there is no result path; the null check inside the
                // handler lets the local val be passed as a non-null String.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(enabled = resultPath != null) { if (resultPath != null) onOpen(resultPath) }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        if (resultPath != null) iconForFile(File(resultPath)) else Icons.AutoMirrored.Filled.InsertDriveFile,
                        contentDescription = null,
                        tint = resultColor,
                        modifier = Modifier.size(16.dp),
                    )
                    // Shows the result file's name, or the workflow name when the result step
                    // produced no files.
                    Text(
                        if (resultPath != null) File(resultPath).name else result.workflowName,
                        style = MaterialTheme.typography.bodySmall,
                        color = resultColor,
                    )
                }
            }
        }
        // The context menu is attached only when a path exists, since all three actions need one.
        val path = result.primaryResultPath
        if (path != null) {
            ContextMenuArea(
                items = {
                    listOf(
                        ContextMenuItem("Reveal in Files") { onOpenInExplorer(path) },
                        ContextMenuItem("Copy Relative Path") { onCopyPath(path, true) },
                        ContextMenuItem("Copy Absolute Path") { onCopyPath(path, false) },
                    )
                },
            ) { resultTooltip() }
        } else {
            resultTooltip()
        }
    }
}

/**
 * Pinned outputs section, sized to the row text with a minimum width rather than stretched to the
 * full panel width.
 */
@Composable
internal fun PinnedArtifactsSection(
    artifacts: List<PinnedArtifact>,
    onPinnedArtifactClick: (PinnedArtifact) -> Unit,
    onUnpinArtifact: (PinnedArtifact) -> Unit,
    onOpenInExplorer: (String) -> Unit,
    onCopyPath: (String, Boolean) -> Unit,
) {
    // The section is sized to its widest row, with a minimum of 280dp.
    Column(
        modifier = Modifier
            .widthIn(min = 280.dp)
            .width(IntrinsicSize.Max)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Icons.Filled.PushPin,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
                modifier = Modifier.size(15.dp),
            )
            Text(
                "Pinned",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
            )
        }
        // One row per artifact in list order; buildFilesList skips this section when the list is
        // empty.
        for (artifact in artifacts) {
            PinnedArtifactRow(
                artifact = artifact,
                onPinnedArtifactClick = onPinnedArtifactClick,
                onUnpinArtifact = onUnpinArtifact,
                onOpenInExplorer = onOpenInExplorer,
                onCopyPath = onCopyPath,
            )
        }
    }
}

/**
 * Each row opens the artifact on click, and unpins it from the pin button or from the context
 * menu, which also offers reveal and absolute-path copy.
 */
@Composable
private fun PinnedArtifactRow(
    artifact: PinnedArtifact,
    onPinnedArtifactClick: (PinnedArtifact) -> Unit,
    onUnpinArtifact: (PinnedArtifact) -> Unit,
    onOpenInExplorer: (String) -> Unit,
    onCopyPath: (String, Boolean) -> Unit,
) {
    val artifactFile = File(artifact.path)
    // Name fallback: a non-blank label, otherwise the file name, otherwise outputPortId. Example:
    // label "  " with path "/out/a.csv" gives "a.csv"; an empty path gives an empty file name, so
    // outputPortId is shown.
    val displayName = artifact.label?.takeIf { it.isNotBlank() }
        ?: artifactFile.name.ifBlank { artifact.outputPortId }
    ContextMenuArea(
        items = {
            listOf(
                ContextMenuItem("Reveal in Files") { onOpenInExplorer(artifact.path) },
                ContextMenuItem("Copy Absolute Path") { onCopyPath(artifact.path, false) },
                ContextMenuItem("Unpin") { onUnpinArtifact(artifact) },
            )
        },
    ) {
        TooltipComponents.delayedTooltipSimple(
            text = "Click to open pinned output. Drag to canvas to use as a static source. Right-click for path actions.",
        ) {
            // The whole row is clickable and passes the full artifact, not just its path, to the
            // callback.
            ListItem(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onPinnedArtifactClick(artifact) },
                leadingContent = {
                    Icon(
                        iconForFile(artifactFile),
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.size(16.dp),
                    )
                },
                headlineContent = {
                    Text(
                        displayName,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                trailingContent = {
                    TooltipComponents.delayedTooltipSimple(text = "Unpin") {
                        // Does the same as the context menu's Unpin item.
                        IconButton(
                            onClick = { onUnpinArtifact(artifact) },
                            modifier = Modifier.size(24.dp),
                        ) {
                            Icon(
                                Icons.Filled.PushPin,
                                contentDescription = "Unpin",
                                tint = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.size(15.dp),
                            )
                        }
                    }
                },
                colors = ListItemDefaults.colors(headlineColor = MaterialTheme.colorScheme.onSurface),
            )
        }
    }
}

/**
 * Builds the transferable for an internal single-file drag; the file list is created once when the
 * object is built. Offering DragSourceFlavor next to the file-list flavor is what lets isFileDrop
 * tell these drags apart from external ones.
 */
internal fun fileTransferable(path: String): Transferable = object : Transferable {
    private val files = listOf(File(path))
    override fun getTransferDataFlavors(): Array<DataFlavor> =
        arrayOf(DataFlavor.javaFileListFlavor, DragSourceFlavor)
    override fun isDataFlavorSupported(flavor: DataFlavor): Boolean =
        flavor == DataFlavor.javaFileListFlavor || flavor == DragSourceFlavor
    // Any other flavor throws UnsupportedFlavorException, as the AWT Transferable contract
    // requires.
    override fun getTransferData(flavor: DataFlavor): Any = when (flavor) {
        DataFlavor.javaFileListFlavor -> files
        DragSourceFlavor -> ImportPreview
        else -> throw UnsupportedFlavorException(flavor)
    }
}

/** True while the drag entering the FILES panel carries an external list of files. */
private fun isFileDragEvent(event: DragAndDropEvent): Boolean {
    // awtTransferable is deprecated; the suppression keeps the AWT flavor check used to filter
    // drags.
    @Suppress("DEPRECATION")
    return event.awtTransferable.isFileDrop
}

/**
 * True when [this] transferable carries an external file list (e.g. a Finder drag) and is NOT one
 * of our own internal file-list drags. Internal drags also carry [DragSourceFlavor] (see
 * [fileTransferable]), so this filter keeps them out of the FILES drop target while accepting
 * external drops.
 */
internal val Transferable.isFileDrop: Boolean
    get() = isDataFlavorSupported(DataFlavor.javaFileListFlavor) && !isDataFlavorSupported(DragSourceFlavor)

/**
 * Extract the dropped [File]s from a drop [Transferable], or an empty list when it is not a
 * file-list drop (e.g. one of our own internal file drags).
 */
internal fun filesFromTransferable(transferable: Transferable): List<File> {
    // Internal drags are rejected before any data is read.
    if (!transferable.isFileDrop) return emptyList()
    // The safe cast turns a non-List payload into an empty list, but the element type is not
    // checked; any exception while reading the data also yields an empty list.
    return try {
        @Suppress("UNCHECKED_CAST")
        transferable.getTransferData(DataFlavor.javaFileListFlavor) as? List<File> ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    }
}

/**
 * A click toggles expansion for directories and opens files; the chevron button also toggles. The
 * context menu offers reveal and both relative and absolute path copies.
 */
@Composable
internal fun FileTreeRow(
    node: FileTreeNode,
    depth: Int,
    isExpanded: Boolean,
    onToggleExpand: (String) -> Unit,
    onFileClick: (String) -> Unit,
    onOpenInExplorer: (String) -> Unit,
    onCopyPath: (String, Boolean) -> Unit,
    currentWorkflowFolder: String? = null,
) {
    // Detect the current workflow by matching ".../workflows/{folder}" within the node path.
    val workflowsDir = File.separator + "workflows"
    // Example on a Unix-style system: folder "My_Flow" gives "/workflows/My_Flow".
    // "/p/workflows/My_Flow/out.txt" matches through the separator-terminated check,
    // "/p/workflows/My_Flow" matches through endsWith, and "/p/workflows/My_Flow2" matches
    // neither, because the trailing separator stops folders that only share a name prefix from
    // matching.
    val currentWorkflowPrefix = currentWorkflowFolder?.let { "$workflowsDir${File.separator}$it" }
    val isCurrentWorkflow = currentWorkflowPrefix != null
        && (node.path.contains("$currentWorkflowPrefix${File.separator}") || node.path.endsWith(currentWorkflowPrefix))
    // True for the workflows directory itself and for anything under it; such rows get a muted
    // color unless they belong to the current workflow.
    val isWorkflowNode = node.path.contains("$workflowsDir${File.separator}") || node.path.endsWith(workflowsDir)
    // Directory and file rows get different click hints; both tooltips start with the node name.
    val tooltipText = if (node.isDirectory) {
        "${node.name}\nClick to expand or collapse. Drag to canvas to use as a static source. Right-click for path actions."
    } else {
        "${node.name}\nClick to open. Drag to canvas to use as a static source. Right-click for path actions."
    }
    ContextMenuArea(
        items = {
            listOf(
                ContextMenuItem("Reveal in Files") { onOpenInExplorer(node.path) },
                ContextMenuItem("Copy Relative Path") { onCopyPath(node.path, true) },
                ContextMenuItem("Copy Absolute Path") { onCopyPath(node.path, false) },
            )
        },
    ) {
        TooltipComponents.delayedTooltipSimple(text = tooltipText) {
        // The clickable modifier spans the full-width list item, so a click anywhere on the row
        // acts, not only on the name.
        ListItem(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    if (node.isDirectory) {
                        onToggleExpand(node.path)
                    } else {
                        onFileClick(node.path)
                    }
                },
            leadingContent = {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Indent by depth.
                    Spacer(modifier = Modifier.width((depth * 14).dp))
                    // After 14dp of indent per depth level (depth 3 gives 42dp), directories show
                    // a 20dp chevron button while files get a 20dp spacer, so icons line up across
                    // files and folders.
                    if (node.isDirectory) {
                        TooltipComponents.delayedTooltipSimple(
                            text = if (isExpanded) "Collapse folder" else "Expand folder",
                        ) {
                            IconButton(
                                onClick = { onToggleExpand(node.path) },
                                modifier = Modifier.size(20.dp),
                            ) {
                                Icon(
                                    if (isExpanded) Icons.Filled.ExpandMore else Icons.Filled.ChevronRight,
                                    contentDescription = if (isExpanded) "Collapse" else "Expand",
                                    modifier = Modifier.size(14.dp),
                                )
                            }
                        }
                    } else {
                        Spacer(modifier = Modifier.width(20.dp))
                    }
                    Icon(
                        iconForNode(node),
                        contentDescription = null,
                        tint = fileIconColor(node),
                        modifier = Modifier.size(16.dp),
                    )
                }
            },
            headlineContent = {
                // Bold the current workflow's folder name.
                Text(
                    text = node.name,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = if (isCurrentWorkflow) FontWeight.Bold else FontWeight.Normal,
                    color = when {
                        // The first matching case wins: the current workflow over other
                        // workflows-dir nodes, then directories over files.
                        isCurrentWorkflow -> MaterialTheme.colorScheme.primary
                        isWorkflowNode -> MaterialTheme.colorScheme.onSurfaceVariant
                        node.isDirectory -> MaterialTheme.colorScheme.onSurface
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    },
                )
            },
            colors = ListItemDefaults.colors(
                headlineColor = when {
                    isCurrentWorkflow -> MaterialTheme.colorScheme.primary
                    else -> MaterialTheme.colorScheme.onSurface
                },
            ),
        )
        }
    }
}

/**
 * Emits items in a fixed order: the result section, the pinned section, then one item per visible
 * row. The two sections use fixed string keys and rows use their paths as keys, so rows keep their
 * identity when rows above them appear or disappear.
 */
private fun buildFilesList(
    result: RunSummary?,
    pinnedArtifacts: List<PinnedArtifact>,
    rows: List<Category>,
    onFileClick: (String) -> Unit,
    onOpenInExplorer: (String) -> Unit,
    onCopyPath: (String, Boolean) -> Unit,
    onPinnedArtifactClick: (PinnedArtifact) -> Unit,
    onUnpinArtifact: (PinnedArtifact) -> Unit,
    expandedPaths: Set<String>,
    onToggleExpand: (String) -> Unit,
    currentWorkflowFolder: String?,
    scope: LazyListScope,
) {
    // No result section is emitted without a run summary; its file-open action reuses onFileClick.
    if (result != null) {
        scope.item(key = "files-result") {
            RunResultSection(result, onFileClick, onOpenInExplorer, onCopyPath)
        }
    }
    if (pinnedArtifacts.isNotEmpty()) {
        scope.item(key = "files-pinned") {
            PinnedArtifactsSection(
                artifacts = pinnedArtifacts,
                onPinnedArtifactClick = onPinnedArtifactClick,
                onUnpinArtifact = onUnpinArtifact,
                onOpenInExplorer = onOpenInExplorer,
                onCopyPath = onCopyPath,
            )
        }
    }
    // isExpanded is looked up per row in expandedPaths, so the chevron state always matches the
    // set the rows were flattened from.
    scope.items(
        rows,
        key = { row -> rowKey(row) },
        contentType = { row -> rowContentType(row) },
    ) { row ->
        FileTreeRow(
            node = row.node,
            depth = row.depth,
            isExpanded = row.node.path in expandedPaths,
            onToggleExpand = onToggleExpand,
            onFileClick = onFileClick,
            onOpenInExplorer = onOpenInExplorer,
            onCopyPath = onCopyPath,
            currentWorkflowFolder = currentWorkflowFolder,
        )
    }
}
