/*
 * Shows the standard exposed-dropdown arrow icon, reading the shared expanded flag so the arrow
 * follows the menu's open state.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

private class EnumParamTrailingIcon(
    private val expanded: MutableState<Boolean>,
) {
    @Composable
    fun render() {
        ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value)
    }
}
