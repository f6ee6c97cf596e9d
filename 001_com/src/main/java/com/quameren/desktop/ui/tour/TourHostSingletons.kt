package com.quameren.desktop.ui.tour

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Composable lambdas shared by the project tour host.
 */
object TourHostSingletons {
    /**
     * Held in an object so every recomposition reuses the same lambda instance.
     */
    val closeTourLambda: @Composable RowScope.() -> Unit = {
        Text("Close the tour")
    }
}
