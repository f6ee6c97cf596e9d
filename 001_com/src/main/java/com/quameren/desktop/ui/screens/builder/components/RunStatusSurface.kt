/*
 * Wraps the run-status text in a tertiary-container surface with rounded 8dp corners, for use as a
 * lazy list item.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import com.quameren.desktop.domain.models.builder.ControlRunState

/** Renders a simple run-status surface. */
internal class RunStatusSurface(
    private val status: ControlRunState
) {
    @Composable
    fun LazyItemScope.content() {
        Surface(
            shape = RoundedCornerShape(8.dp),
            color = MaterialTheme.colorScheme.tertiaryContainer
        ) {
            // RunStatusText.content is a plain composable, not a LazyItemScope extension, so it
            // can be called straight from inside the Surface slot.
            RunStatusText(status).content()
        }
    }
}
