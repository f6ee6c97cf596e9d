/*
 * Builds the update dialog's fixed text pieces once, as object-level composable lambdas, so each
 * read returns the same lambda instance. The title takes no receiver. The button and status pieces
 * take a RowScope receiver, which matches the content slot of Material3 buttons and places icon,
 * gap and label in a row.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object UpdateDialogLambdas {
    val titleText: @Composable () -> Unit = {
        Text(
            text = "Update Available",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.headlineSmall
        )
    }

    val closeButton: @Composable RowScope.() -> Unit = { Text("Close") }

    val downloadingText: @Composable RowScope.() -> Unit = { Text("Downloading") }

    /**
     * The icon has no content description because the label next to it already names the action,
     * and the 8dp spacer keeps the two apart.
     */
    val downloadButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Download, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Download")
    }

    /**
     * The auto-mirrored icon flips in right-to-left layouts.
     */
    val openReleaseButton: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.OpenInNew, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Open Release")
    }

    val laterButton: @Composable RowScope.() -> Unit = { Text("Later") }
}
