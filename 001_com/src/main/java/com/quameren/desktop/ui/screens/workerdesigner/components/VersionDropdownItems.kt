/*
 * Emits one dropdown entry per version in the order given, each drawn by VersionItemText; a click
 * closes the menu through the shared state and may report the chosen number.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionInfo

@Composable
fun ColumnScope.VersionDropdownItems(
    sortedVersions: List<WorkerPluginVersionInfo>,
    currentVersionNumber: Int?,
    onVersionSelected: (Int) -> Unit,
    showVersionMenu: MutableState<Boolean>
) {
    for (version in sortedVersions) {
        // The menu closes before the check, so every click dismisses it; picking the current
        // version reports nothing, and a null current number lets any pick through.
        DropdownMenuItem(
            text = {
                VersionItemText(version, currentVersionNumber)
            },
            onClick = {
                showVersionMenu.value = false
                val vNum = version.versionNumber
                if (currentVersionNumber == null || vNum != currentVersionNumber) {
                    onVersionSelected(version.versionNumber)
                }
            }
        )
    }
}
