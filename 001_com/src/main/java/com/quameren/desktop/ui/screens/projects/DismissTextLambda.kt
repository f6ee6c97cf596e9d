package com.quameren.desktop.ui.screens.projects

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, stateless content of the "Dismiss" button.
 */
internal object DismissTextLambda {
    /**
     * Built once, so each use passes the same lambda instance.
     */
    val instance: @Composable RowScope.() -> Unit = {
        Text("Dismiss")
    }
}
