/*
 * Holds the same three values as CanvasPortAnchorKey, but as a separate class, so the two keys
 * never compare equal.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasPortContextKey(
    val workerId: String,
    val portId: String,
    val direction: PortDirection,
)
