package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Holds the shared label content for the discard-draft action in [WorkflowPanel]. */
internal object WorkflowPanelSingletons {
    /**
     * Built once at class load, so every composition gets the same lambda instance.
     */
    val discardDraftLambda: @Composable RowScope.() -> Unit =
        @Composable { Text("Discard preserved draft") }
}
