/*
 * Holds one shared composable that draws the default delete icon at 20 dp. Its content
 * description, "Delete workflow template", names it for accessibility.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object DeleteWorkflowIconLambda {
    val content: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Delete, "Delete workflow template", Modifier.size(20.dp)) }
}
