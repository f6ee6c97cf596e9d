/*
 * Draws badge text on the canvas, taking its padding, wrapping and line limit from the caller and
 * its text color from the given CanvasBadgeStyle's foreground.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp

@Composable
internal fun CanvasSmallBadgeContent(
    padding: PaddingValues,
    badgeStyle: CanvasBadgeStyle,
    text: String,
    softWrap: Boolean,
    maxLines: Int,
) {
    // Overflow is Visible, so text beyond maxLines or the available width is not ellipsized and
    // may draw past the badge bounds.
    Text(
        text = text,
        modifier = Modifier.padding(padding),
        color = badgeStyle.foreground,
        fontWeight = FontWeight.Medium,
        overflow = TextOverflow.Visible,
        softWrap = softWrap,
        maxLines = maxLines,
        style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
    )
}
