package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.quameren.desktop.domain.usecases.builder.InputPortOption

/**
 * Trigger label of the input-port picker.
 *
 * Shows the picked port's [InputPortOption.label], or a prompt when no
 * port is picked yet, followed by a spacer and the dropdown chevron.
 */
internal class InputPortPickerLabel(private val port: InputPortOption?) {
    @Composable
    fun Content(scope: RowScope) = with(scope) {
        // With no port picked, the prompt text is shown in place of a label.
        Text(text = port?.label ?: "Choose an input port")
        // The weighted spacer takes the leftover row width and pushes the chevron to the trailing
        // edge. It needs the RowScope receiver.
        Spacer(modifier = Modifier.weight(1f))
        // The chevron is decorative, so it has no content description.
        Icon(Icons.Default.ArrowDropDown, contentDescription = null)
    }
}
