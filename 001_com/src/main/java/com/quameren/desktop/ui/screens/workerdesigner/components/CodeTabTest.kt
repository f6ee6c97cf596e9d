/*
 * Renders a single tab for CodeTab.TEST; unlike the generated-code tabs it passes no enabled flag,
 * so it stays clickable.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quameren.desktop.ui.screens.workerdesigner.CodeTab

@Composable
internal fun CodeTabTest(
    selectedTab: CodeTab,
    onTabSelected: (CodeTab) -> Unit,
) {
    Tab(
        selected = selectedTab == CodeTab.TEST,
        onClick = remember(onTabSelected) { { onTabSelected(CodeTab.TEST) } },
        text = {},
    )
}
