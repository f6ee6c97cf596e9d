package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** Small label chip; outlined draws only a border, otherwise a filled secondary container. */
@Composable
internal fun Badge(text: String, outlined: Boolean = false) {
    Surface(
        shape = RoundedCornerShape(4.dp),
        color = if (outlined) Color.Transparent else MaterialTheme.colorScheme.secondaryContainer,
        border = if (outlined) BorderStroke(1.dp, MaterialTheme.colorScheme.outline) else null,
    ) {
        Text(text, style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp))
    }
}
