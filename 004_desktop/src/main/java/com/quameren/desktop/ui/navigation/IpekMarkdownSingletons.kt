/*
 * Holds one composable lambda that renders a markdown component through IpekMarkdownTable, so
 * every caller reuses the same instance.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.runtime.Composable
import com.mikepenz.markdown.compose.components.MarkdownComponentModel

object IpekMarkdownSingletons {
    val markdownLambda: @Composable (MarkdownComponentModel) -> Unit = { IpekMarkdownTable(it) }
}
