/*
 * Holds one shared icon-only composable with the default delete glyph. Its content description,
 * "Delete template", gives accessibility services a name for it.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object DeleteTemplateIconLambda {
    val content: @Composable () -> Unit =
        @Composable { Icon(Icons.Default.Delete, "Delete template") }
}
