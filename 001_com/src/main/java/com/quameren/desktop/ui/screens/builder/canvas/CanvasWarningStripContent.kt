/*
 * Shows one warning line: an amber warning icon followed by the prefix and the message. Both are
 * tinted with the same theme colour.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quameren.desktop.ui.theme.ThemeColors
import com.quameren.desktop.ui.theme.themeColor

@Composable
internal fun CanvasWarningStripContent(prefix: String, message: String) {
    Row(
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A null content description leaves the icon without an accessibility label of its own.
        Icon(
            Icons.Default.WarningAmber,
            null,
            Modifier.size(16.dp),
            tint = themeColor(ThemeColors.getColor60())
        )
        // The prefix and message are joined with no separator, so "Error: " and "x" read "Error:
        // x". The weight(1f) lets the text fill the width left after the icon.
        Text(
            text = "$prefix$message",
            color = themeColor(ThemeColors.getColor60()),
            style = MaterialTheme.typography.labelSmall.copy(fontSize = 10.sp),
            modifier = Modifier.weight(1f)
        )
    }
}
