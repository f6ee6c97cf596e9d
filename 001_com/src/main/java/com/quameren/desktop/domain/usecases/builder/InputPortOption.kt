package com.quameren.desktop.domain.usecases.builder

/**
 * An input port that a worker can be itemized over, as offered by the itemization picker.
 * [isDefault] marks the port picked when none is chosen yet; the picker shows it as suggested.
 */
data class InputPortOption(
    val id: String,
    val label: String,
    val description: String,
    val isDefault: Boolean = false,
) {
    val suggested: Boolean get() = isDefault
}
