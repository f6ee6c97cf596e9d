/*
 * Lays out a compact toolbar button's inside as a centered row holding an optional 16dp icon and
 * an optional single-line label, with a gap only when both are present. The caller's modifier
 * reaches only the label text, never the row.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Compositional helper for [com.quameren.desktop.ui.screens.builder.canvas.CompactToolbarButton].
 *
 * @param label The label text.
 * @param icon The icon image vector.
 * @param contentDescription The content description.
 * @param modifier Modifier applied to the label text.
 */
@Composable
internal fun CompactToolbarButtonContent(
    label: String?,
    icon: ImageVector?,
    contentDescription: String?,
    modifier: Modifier,
) {
    // Horizontal padding is 8dp with no label, keeping an icon-only button narrow, and 10dp with
    // one; if both icon and label are null the row is just empty padding.
    Row(
        modifier = Modifier
            .fillMaxHeight()
            .padding(horizontal = if (label == null) 8.dp else 10.dp),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) {
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(16.dp),
            )
        }
        if (label != null) {
            // The 6dp gap is added only when an icon precedes the label, so a text-only button has
            // no leading space.
            if (icon != null) {
                Spacer(modifier = Modifier.width(6.dp))
            }
            // The 170dp cap is chained after the caller's modifier, so a long label is cut to one
            // ellipsized line instead of widening the toolbar.
            Text(
                text = label,
                modifier = modifier.widthIn(max = 170.dp),
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
