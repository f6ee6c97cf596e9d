/*
 * Renders the one-line chip label for per-item repetition. It reads "↻ per item · " followed by
 * the given label, for example "↻ per item · rows".
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun CanvasWorkerItemizationChipContent(perItemLabel: String) {
    // Long labels are cut with an ellipsis rather than wrapped, since maxLines is 1.
    Text(
        text = "↻ per item · $perItemLabel",
        color = itemizationChipColor(),
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelMedium.copy(fontSize = 11.sp),
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 5.dp)
    )
}
