/*
 * Produces the scrolling release-notes body of the update dialog, shown as small body text.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.quameren.desktop.data.update.UpdateInfo

/**
 * Padding comes before verticalScroll, so the 12 dp inset stays fixed around the scrolling text.
 * rememberScrollState keeps the scroll position across recompositions.
 */
internal fun updateDialogTextContent(info: UpdateInfo): @Composable () -> Unit = {
    Text(
        text = info.releaseNotes,
        modifier = Modifier
            .padding(12.dp)
            .verticalScroll(rememberScrollState()),
        style = MaterialTheme.typography.bodySmall,
    )
}
