/*
 * Renders the given label string unchanged as a plain Material 3 text composable.
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun AssertionsEditorLabel(label: String) {
    Text(label)
}
