/*
 * Closed choice between a static source option and a worker output port option.
 */
package com.quameren.desktop.ui.screens.builder.canvas

sealed class CanvasOutputSource {
    data class StaticSource(
        val source: CanvasStaticSourceOption,
    ) : CanvasOutputSource()

    data class WorkerOutput(
        val output: CanvasOutputPortOption,
    ) : CanvasOutputSource()
}
