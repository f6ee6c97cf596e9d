/*
 * Renders a single tab that selects CodeTab.PLUGIN_CODE, shown selected when it matches
 * selectedTab and disabled while hasGeneratedCode is false.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quameren.desktop.ui.screens.workerdesigner.CodeTab

@Composable
internal fun CodeTabPluginCode(
    selectedTab: CodeTab,
    onTabSelected: (CodeTab) -> Unit,
    hasGeneratedCode: Boolean,
) {
    // The click handler is remembered per onTabSelected instance, so it is rebuilt only when that
    // callback changes.
    Tab(
        selected = selectedTab == CodeTab.PLUGIN_CODE,
        onClick = remember(onTabSelected) { { onTabSelected(CodeTab.PLUGIN_CODE) } },
        enabled = hasGeneratedCode,
        text = {},
    )
}
