package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.ui.graphics.Color

/** Returns the same gray for every id. */
object GrayColorSelector {
    private val workerGray = Color.Gray

    /**
     * Callers pass an id, but the result never depends on it.
     */
    fun grayFor(@Suppress("UNUSED_PARAMETER") domainId: String): Color = workerGray
}
