/*
 * Renders a single tab for CodeTab.UI_PREVIEW, selected when it equals selectedTab and, lacking an
 * enabled argument, clickable even before any code is generated.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quameren.desktop.ui.screens.workerdesigner.CodeTab

@Composable
internal fun CodeTabUiPreview(
    selectedTab: CodeTab,
    onTabSelected: (CodeTab) -> Unit,
) {
    Tab(
        selected = selectedTab == CodeTab.UI_PREVIEW,
        onClick = remember(onTabSelected) { { onTabSelected(CodeTab.UI_PREVIEW) } },
        text = {},
    )
}
