/*
 * Draws a compact single-line version badge. The label turns the accent color when highlighted,
 * and a dropdown arrow follows it only when more than one version exists.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameren.desktop.ui.theme.AccentPink

/**
 * Version badge; shows a dropdown arrow when more than one version exists.
 */
@Composable
internal fun VersionLabel(
    label: String,
    versions: List<Int>,
    highlighted: Boolean
) {
    // Small padding and 2dp spacing keep the label and the arrow close together, centered
    // vertically in one row.
    Row(
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With softWrap off and maxLines set to 1, the label stays on one line instead of
        // wrapping.
        Text(
            text = label,
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
            fontWeight = FontWeight.Medium,
            color = if (highlighted) AccentPink else MaterialTheme.colorScheme.onSurfaceVariant,
            softWrap = false,
            maxLines = 1
        )
        // For versions [3] no arrow is drawn, and neither for an empty list; [1, 2] has size 2, so
        // the arrow appears.
        if (versions.size > 1) {
            // The null content description marks the arrow as decorative, and its tint follows the
            // same highlighted rule as the label text.
            Icon(
                Icons.Filled.ArrowDropDown,
                null,
                modifier = Modifier.size(13.dp),
                tint = if (highlighted) AccentPink else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
