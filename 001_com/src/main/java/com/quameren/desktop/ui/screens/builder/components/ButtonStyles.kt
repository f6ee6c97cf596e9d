package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Button and menu contents shared by the flow-control editor items. */
internal object ButtonStyles {
    object FlowControlButtonLabels {
        fun expandButtonContent(): @Composable () -> Unit = {
            Icon(Icons.Default.ExpandMore, contentDescription = "Expand")
        }

        fun addPathButtonContent(): @Composable RowScope.() -> Unit = {
            Icon(Icons.Default.Add, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(6.dp))
            Text("Add path")
        }

        fun primaryButtonContent(): @Composable RowScope.() -> Unit = { Text("Load latest") }

        fun secondaryButtonContent(): @Composable RowScope.() -> Unit = { Text("Keep my draft") }

        fun allConnectedLabel(): @Composable () -> Unit = { Text("All workers are connected") }

        fun icon(): @Composable () -> Unit = {
            Icon(Icons.Default.Check, contentDescription = "Select")
        }

        fun emptyLabel(): @Composable () -> Unit = { Text("No sources available") }

        fun routeNameLabel(): @Composable () -> Unit = { Text("Route name") }

        fun saveLabel(): @Composable RowScope.() -> Unit = { Text("Save") }
    }
}
