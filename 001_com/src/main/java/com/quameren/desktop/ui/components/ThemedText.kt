package com.quameren.desktop.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/** Body text in the theme's typography, drawn in the given color. */
@Composable
fun ThemedText(text: String, color: Color, modifier: Modifier = Modifier) {
    Text(text = text, color = color, style = MaterialTheme.typography.bodyMedium, modifier = modifier)
}
