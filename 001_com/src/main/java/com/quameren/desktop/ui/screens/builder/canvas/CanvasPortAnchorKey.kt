/*
 * Identifies a port by worker id, direction and port id; data-class equality lets this triple key
 * maps and sets.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasPortAnchorKey(
    val workerId: String,
    val direction: PortDirection,
    val portId: String,
)
