/*
 * Renders a single tab that selects CodeTab.BUILD_GRADLE and stays disabled until generated code
 * exists.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.quameren.desktop.ui.screens.workerdesigner.CodeTab

@Composable
internal fun CodeTabBuildGradle(
    selectedTab: CodeTab,
    onTabSelected: (CodeTab) -> Unit,
    hasGeneratedCode: Boolean,
) {
    // Remembering the click lambda keyed on onTabSelected keeps one instance across recompositions
    // until the callback changes.
    Tab(
        selected = selectedTab == CodeTab.BUILD_GRADLE,
        onClick = remember(onTabSelected) { { onTabSelected(CodeTab.BUILD_GRADLE) } },
        enabled = hasGeneratedCode,
        text = {},
    )
}
