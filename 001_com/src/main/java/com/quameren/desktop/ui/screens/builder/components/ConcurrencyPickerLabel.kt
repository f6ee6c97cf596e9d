package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.workerplugin.sdk.domain.WorkerItemization

/**
 * Renders the trigger label for the concurrency picker — the chosen
 * number plus the dropdown chevron.
 */
internal class ConcurrencyPickerLabel(private val itemization: WorkerItemization) {
    @Composable
    fun Content(scope: RowScope) {
        // This shows only the number. With no spacer, the chevron sits right after it rather than
        // at the row's end.
        Text(itemization.concurrency.toString())
        // The chevron is decorative, so it has no content description.
        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
    }
}
