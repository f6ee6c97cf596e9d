package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The tooltip helpers of TooltipComponents.kt under one name. Callers name the tooltip either
 * `tooltip` or `text`; both forms lead to the same buttons.
 */
object TooltipComponents {
    @Composable
    fun delayedTooltip(text: String?, content: @Composable () -> Unit) = com.quameren.desktop.ui.navigation.DelayedTooltip(tooltip = text, content = content)

    @Composable
    fun delayedTooltipSimple(text: String?, content: @Composable () -> Unit) = com.quameren.desktop.ui.navigation.DelayedTooltip(tooltip = text, content = content)

    @Composable
    fun tooltipIconButton(onClick: () -> Unit, tooltip: String, modifier: Modifier = Modifier, enabled: Boolean = true, icon: @Composable () -> Unit) =
        com.quameren.desktop.ui.navigation.TooltipIconButton(onClick = onClick, tooltip = tooltip, modifier = modifier, enabled = enabled, content = icon)

    @Composable
    fun tooltipButton(
        onClick: () -> Unit,
        tooltip: String,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        colors: ButtonColors = ButtonDefaults.buttonColors(),
        content: @Composable RowScope.() -> Unit,
    ) = com.quameren.desktop.ui.navigation.TooltipButton(onClick, tooltip, modifier, enabled, colors, content)

    @Composable
    fun tooltipButton(
        text: String,
        onClick: () -> Unit,
        modifier: Modifier = Modifier,
        enabled: Boolean = true,
        colors: ButtonColors = ButtonDefaults.buttonColors(),
        content: @Composable RowScope.() -> Unit,
    ) = com.quameren.desktop.ui.navigation.TooltipButton(onClick, text, modifier, enabled, colors, content)

    @Composable
    fun tooltipTextButton(onClick: () -> Unit, tooltip: String, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
        com.quameren.desktop.ui.navigation.TooltipTextButton(onClick = onClick, tooltip = tooltip, enabled = enabled, content = content)

    @Composable
    fun tooltipTextButton(text: String, onClick: () -> Unit, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
        com.quameren.desktop.ui.navigation.TooltipTextButton(onClick = onClick, tooltip = text, enabled = enabled, content = content)

    @Composable
    fun tooltipOutlinedButton(text: String, onClick: () -> Unit, enabled: Boolean = true, content: @Composable RowScope.() -> Unit) =
        com.quameren.desktop.ui.navigation.TooltipOutlinedButton(onClick = onClick, tooltip = text, enabled = enabled, content = content)

    @Composable
    fun TooltipTextButton(onClick: () -> Unit, text: String, content: @Composable RowScope.() -> Unit) =
        com.quameren.desktop.ui.navigation.TooltipTextButton(onClick = onClick, tooltip = text, content = content)

    @Composable
    fun TooltipOutlinedButton(onClick: () -> Unit, text: String, content: @Composable RowScope.() -> Unit) =
        com.quameren.desktop.ui.navigation.TooltipOutlinedButton(onClick = onClick, tooltip = text, content = content)
}
