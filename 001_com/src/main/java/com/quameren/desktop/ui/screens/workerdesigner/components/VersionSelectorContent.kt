/*
 * Shows the selector's face: "v" followed by the current version number, or "Draft" when there is
 * none, then a drop-down arrow.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.VersionSelectorContent(currentVersionNumber: Int?) {
    // For example, 4 gives "v4", and null gives "Draft".
    Text(text = if (currentVersionNumber != null) "v$currentVersionNumber" else "Draft")
    Spacer(modifier = Modifier.width(4.dp))
    // The arrow has no content description because the text before it already labels the control.
    Icon(
        imageVector = Icons.Default.ArrowDropDown,
        contentDescription = null,
        modifier = Modifier.size(18.dp)
    )
}
