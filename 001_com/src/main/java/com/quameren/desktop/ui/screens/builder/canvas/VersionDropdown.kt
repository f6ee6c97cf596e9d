/*
 * Renders a menu of version numbers driven by a caller-owned expanded flag, marking the one equal
 * to currentVersion and passing any other pick to onSelect.
 */
package com.quameren.desktop.ui.screens.builder.canvas

import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Dropdown menu showing available versions with the current one marked.
 */
@Composable
internal fun VersionDropdown(
    versions: List<Int>,
    currentVersion: Int?,
    onSelect: ((Int) -> Unit)?,
    expanded: MutableState<Boolean>
) {
    // Both dismissal and every item click write false back into the shared expanded state;
    // choosing the current version, or having a null onSelect, only closes the menu.
    DropdownMenu(expanded = expanded.value, onDismissRequest = { expanded.value = false }) {
        // If currentVersion is null, no item gets the suffix: versions [1, 2] show v1 and v2, and
        // either click calls onSelect.
        versions.forEach { v ->
            DropdownMenuItem(
                text = { Text("v$v${if (v == currentVersion) " (current)" else ""}") },
                onClick = {
                    expanded.value = false
                    if (onSelect != null && v != currentVersion) onSelect(v)
                }
            )
        }
    }
}
