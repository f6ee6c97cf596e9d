/*
 * Holds one labelled worker parameter value; description defaults empty, isAdvanced false.
 */
package com.quameren.desktop.ui.screens.builder.canvas

data class CanvasWorkerParameterUiModel(
    val id: String,
    val label: String,
    val value: String,
    val description: String = "",
    val isAdvanced: Boolean = false,
)
