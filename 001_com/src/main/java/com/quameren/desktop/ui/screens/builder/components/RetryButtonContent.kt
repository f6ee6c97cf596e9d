/*
 * Fills a retry button's row with a replay icon, a 6.dp gap and a label giving the number of
 * unfinished items that would be retried.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.RetryButtonContent(unfinishedCount: Int) {
    // The icon has no content description because the label next to it already states the action.
    Icon(Icons.Default.Replay, contentDescription = null, modifier = Modifier.size(16.dp))
    Spacer(Modifier.width(6.dp))
    // Any count of zero or below shows "Nothing to retry"; a count of 3 gives "Retry 3
    // unfinished".
    Text(
        if (unfinishedCount > 0) "Retry $unfinishedCount unfinished" else "Nothing to retry",
        style = MaterialTheme.typography.labelMedium,
    )
}
