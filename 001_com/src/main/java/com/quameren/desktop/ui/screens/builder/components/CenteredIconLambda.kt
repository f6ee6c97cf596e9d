/*
 * Holds one shared composable that centers the icon returned by NavigationIcons.templateIcon() in
 * a Box and draws it at 24 dp.
 */
package com.quameren.desktop.ui.screens.builder.components

import androidx.compose.foundation.layout.Box
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size
import com.quameren.desktop.ui.components.NavigationIcons

internal object CenteredIconLambda {
    /**
     * The tint is read from MaterialTheme at composition time, so it follows the active color
     * scheme. The icon has no content description.
     */
    val content: @Composable () -> Unit =
        @Composable { Box(contentAlignment = Alignment.Center) { Icon(NavigationIcons.templateIcon(), null, Modifier.size(24.dp), tint = MaterialTheme.colorScheme.onSecondaryContainer) } }
}
