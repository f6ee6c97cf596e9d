package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The object holds one lambda instance, shared by every caller.
 */
internal object DismissButtonLambda {
    // Row content of the project list's dismiss button
    val DismissButton: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }
}
