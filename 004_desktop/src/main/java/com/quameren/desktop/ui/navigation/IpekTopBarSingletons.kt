package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Holds one lambda instance, giving callers a stable reference across recompositions.
 */
object IpekTopBarSingletons {
    // Intentionally empty top bar content.
    val topBarLambda: @Composable RowScope.() -> Unit = {}
}
