/*
 * Identifies a control anchor; equality compares controlId and the nullable pathId together.
 */
package com.quameren.desktop.ui.screens.builder.canvas

internal data class CanvasControlAnchorKey(
    val controlId: String,
    val pathId: String?,
)
