/*
 * Groups canvas menu actions under an optional title, which defaults to null.
 */
package com.quameren.desktop.ui.screens.builder.canvas

internal data class CanvasMenuSection(
    val title: String? = null,
    val actions: List<CanvasMenuAction>,
)
