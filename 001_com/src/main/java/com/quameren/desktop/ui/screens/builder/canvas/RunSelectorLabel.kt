/*
 * Renders the run selector button's content as one row: the selected label, cut short with an
 * ellipsis when long, then a small down arrow. The class is itself a composable lambda, so an
 * instance can fill any @Composable () -> Unit slot, with the label fixed when it is built.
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/** Content of the run selector button: the selected run's label followed by a dropdown arrow. */
private class RunSelectorLabel(
    private val label: String,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // fillMaxHeight gives the row the button's full height, so vertical centering places the
        // text and arrow on the button's midline.
        Row(
            modifier = Modifier.fillMaxHeight().padding(start = 11.dp, top = 0.dp, end = 8.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // One line with ellipsis plus widthIn bounds the text between 112dp and 180dp: a short
            // label still reserves 112dp, and a long one is truncated at 180dp.
            Text(
                text = label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                modifier = Modifier.widthIn(min = 112.dp, max = 180.dp),
            )
            // With the 4dp gap, the 16dp icon and the 11dp plus 8dp padding, the content spans
            // 151dp to 219dp.
            Spacer(Modifier.width(4.dp))
            // The content description gives screen readers text for an icon that has no visible
            // label.
            Icon(Icons.Default.KeyboardArrowDown, contentDescription = "Open run selector", modifier = Modifier.size(16.dp))
        }
    }
}
