/*
 * Draws the edit icon inside a tab's rename button, labelled with the dashboard's title.
 */
package com.quameren.desktop.ui.screens.dashboard

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.quameren.desktop.dashboard.DashboardDescriptor

internal class RenameIconLambda(
    private val descriptor: DashboardDescriptor
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // At 15dp it is a little smaller than the 16dp delete icon, and its label reads, e.g.,
        // "Rename Sales".
        Icon(
            imageVector = Icons.Default.Edit,
            contentDescription = "Rename ${descriptor.title}",
            modifier = Modifier.size(15.dp)
        )
    }
}
