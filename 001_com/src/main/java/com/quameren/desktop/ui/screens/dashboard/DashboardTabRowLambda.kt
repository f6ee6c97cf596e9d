/*
 * Lays out one dashboard tab as a row: a clipped title, a flexible gap, then optional rename and
 * delete buttons. The active flag sets the title colour and gates the rename button. Each button's
 * icon comes from RenameIconLambda or DeleteIconLambda, built from the same descriptor and invoked
 * in place.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.quameren.desktop.dashboard.DashboardDescriptor

internal class DashboardTabRowLambda(
    private val descriptor: DashboardDescriptor,
    private val active: Boolean,
    private val onRename: (() -> Unit)?,
    private val onDelete: (() -> Unit)?
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Long titles stop at 142dp on one line and end in an ellipsis.
            Text(
                text = descriptor.title,
                modifier = Modifier.widthIn(max = 142.dp),
                color = if (active) {
                    MaterialTheme.colorScheme.onSurface
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge
            )
            // The weighted spacer takes any spare width, which pushes the buttons to the row's
            // end.
            Spacer(modifier = Modifier.weight(1f))
            // Rename needs both an active tab and a callback, so an inactive tab shows no rename
            // button even when onRename is set.
            if (active && onRename != null) {
                IconButton(
                    onClick = onRename,
                    modifier = Modifier.size(28.dp)
                ) {
                    RenameIconLambda(descriptor)()
                }
            }
            // Delete ignores the active flag and appears on any tab that is given a callback.
            if (onDelete != null) {
                IconButton(
                    onClick = onDelete,
                    modifier = Modifier.size(28.dp)
                ) {
                    DeleteIconLambda(descriptor)()
                }
            }
        }
    }
}
