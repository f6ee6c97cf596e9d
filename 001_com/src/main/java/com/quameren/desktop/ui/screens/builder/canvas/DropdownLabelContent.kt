package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Renders the label content for a dropdown box: text on the left and a
 * down-arrow icon on the right. The label takes the remaining width and is
 * cut off with an ellipsis on a single line.
 */
internal class DropdownLabelContent(private val label: String) {

    /** Renders the single-line label with a chevron icon on the right. */
    @Composable
    fun renderLabel() {
        // Fixed horizontal space is 11 + 6 + 16 + 8 = 41dp, so in a 120dp box the label gets 79dp.
        Row(
            modifier = Modifier
                .fillMaxHeight()
                .padding(start = 11.dp, end = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight is measured after the spacer and icon, so a long label is ellipsized and
            // never pushes the chevron out of view.
            Text(
                text = label,
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Spacer(Modifier.width(6.dp))
            // A null contentDescription marks the chevron as decorative. The label text carries
            // the meaning.
            Icon(
                imageVector = Icons.Default.KeyboardArrowDown,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
            )
        }
    }
}
