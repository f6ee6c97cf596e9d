package com.quameren.desktop.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.TooltipButton
import com.quameren.desktop.ui.navigation.TooltipOutlinedButton

/** Outlined button whose description shows as a tooltip on hover. */
@Composable
fun ActionButton(
    onClick: () -> Unit,
    contentDescription: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = TooltipOutlinedButton(onClick = onClick, tooltip = contentDescription, modifier = modifier, enabled = enabled, content = content)

/** Outlined button with a text label and an optional icon after it. */
@Composable
fun ActionButton(
    onClick: () -> Unit,
    label: String,
    trailingIcon: ImageVector? = null,
    modifier: Modifier = Modifier,
) = ActionButton(onClick, label, modifier) {
    Text(label)
    if (trailingIcon != null) {
        Spacer(Modifier.width(6.dp))
        Icon(trailingIcon, contentDescription = null, modifier = Modifier.size(18.dp))
    }
}

/** Filled button in the given colors, with a tooltip. */
@Composable
fun ColoredActionButton(
    onClick: () -> Unit,
    tooltip: String,
    modifier: Modifier = Modifier,
    colors: ButtonColors,
    content: @Composable RowScope.() -> Unit,
) = TooltipButton(onClick = onClick, tooltip = tooltip, modifier = modifier, colors = colors, content = content)
