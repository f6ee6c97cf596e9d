/*
 * Sealed connection endpoint, either a worker or a control, each identified only by its id string.
 */
package com.quameren.desktop.ui.screens.builder.canvas

internal sealed interface CanvasConnectionEndpoint {
    data class Worker(
        val workerId: String,
    ) : CanvasConnectionEndpoint

    data class Control(
        val controlId: String,
    ) : CanvasConnectionEndpoint
}
