/*
 * Renders one pinned artifact as a compact row with an icon, the file name over a run/worker/port
 * caption, and an unpin button. Clicking the row hands the artifact to onSelect, the close button
 * hands it to onUnpin, and dragging the row offers its path as a copy-only drag-and-drop transfer.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.draganddrop.dragAndDropSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draganddrop.DragAndDropTransferAction
import androidx.compose.ui.draganddrop.DragAndDropTransferData
import androidx.compose.ui.draganddrop.DragAndDropTransferable
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.ui.navigation.TooltipComponents.tooltipIconButton
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File

@Composable fun PinnedArtifactRow(
    artifact: PinnedArtifact,
    onSelect: (PinnedArtifact) -> Unit,
    onUnpin: (PinnedArtifact) -> Unit,
) {
    // Keyed on the path, so the File and name are rebuilt only when the path changes, not on every
    // recomposition.
    val file = remember(artifact.path) { File(artifact.path) }
    // File("/").name is empty, so a root path shows the full path "/" instead of a blank label;
    // "/tmp/out.txt" shows "out.txt".
    val name = remember(artifact.path) { file.name.ifEmpty { artifact.path } }
    Row(
        modifier = Modifier
            .widthIn(min = 280.dp, max = 520.dp)
            .dragAndDropSource { _: Offset ->
                DragAndDropTransferData(
                    DragAndDropTransferable(fileTransferable(artifact.path)),
                    supportedActions = listOf(DragAndDropTransferAction.Copy),
                )
            }
            .clickable { onSelect(artifact) }
            .padding(start = 16.dp, top = 3.dp, end = 8.dp, bottom = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Folders always get the folder icon; other kinds pick an icon from the file.
        val icon = if (artifact.kind == ArtifactKind.FOLDER) Icons.Default.Folder else iconForFile(file)
        // exists() is not remembered, so a path removed from disk shows in the error colour the
        // next time the row recomposes.
        val tint = if (file.exists()) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error
        Icon(icon, null, Modifier.size(16.dp), tint = tint)
        Spacer(Modifier.width(6.dp))
        // Column width plus icon 16, spacer 6, button 24 and horizontal padding 24 gives 250 to
        // 500 dp, within the row's 280 to 520.
        Column(Modifier.widthIn(min = 180.dp, max = 430.dp), horizontalAlignment = Alignment.Start) {
            Text(
                name,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // For example, runId "r1", workerId "w2" and port "out" give "r1 / w2.out".
            Text(
                "${artifact.runId} / ${artifact.workerId}.${artifact.outputPortId}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        tooltipIconButton(
            onClick = { onUnpin(artifact) },
            tooltip = "Unpin artifact",
            modifier = Modifier.size(24.dp),
        ) { Icon(Icons.Default.Close, "unpin", Modifier.size(14.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
}
