/*
 * Shows the permission button's text: "Open Settings" when openSettings is true, otherwise
 * "Allow".
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

private class PermissionButtonLabel(
    private val openSettings: Boolean,
) {
    @Composable
    fun RowScope.permissionLabel() {
        Text(text = if (openSettings) "Open Settings" else "Allow")
    }
}
