/*
 * Sealed source type; its one case wraps a canvas input port option.
 */
package com.quameren.desktop.ui.screens.builder.canvas

internal sealed interface DataInputSource {
    data class DataInput(val input: CanvasInputPortOption) : DataInputSource
}
