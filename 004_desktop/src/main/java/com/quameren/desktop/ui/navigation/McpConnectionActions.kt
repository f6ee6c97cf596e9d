/*
 * Lays out the MCP connection controls as a column of three groups: a pair of colored client
 * buttons, a single outlined button for another client's details, and a row of three token
 * buttons. Nothing is stored here except scroll positions. Each button only forwards its click to
 * a callback supplied by the caller, which does the actual copying, regenerating or revoking.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Wires each of the six callbacks to exactly one button. The tooltips promise to restart or
 * disable MCP, but this code only invokes the callback.
 */
@Composable
fun McpConnectionActions(
    onCopyClaudeConfig: () -> Unit,
    onCopyCodexConfig: () -> Unit,
    onCopyOtherClientDetails: () -> Unit,
    onCopyToken: () -> Unit,
    onRegenerateToken: () -> Unit,
    onRevokeToken: () -> Unit,
) {
    // The 8 dp spacing separates the three stacked groups, not the buttons inside a row.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        AiClientConnectButtons(
            onClaudeCode = onCopyClaudeConfig,
            onCodex = onCopyCodexConfig,
            claudeCodeLabel = "Copy prompt for Claude Code",
            codexLabel = "Copy prompt for Codex",
        )
        // Only the click handler, tooltip and icon are passed, so this button shows no label text
        // here, and it sits on its own line outside the token row.
        tooltipOutlinedButton(
            onClick = onCopyOtherClientDetails,
            tooltip = "Copy the endpoint, transport and authorization header for another MCP client",
            leadingIcon = TokenActionIcons.copyDetailsButton,
        )
        // Horizontal scrolling keeps the three token buttons on one line when the window is
        // narrow. rememberScrollState keeps the offset across recompositions.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            tooltipOutlinedButton(
                onClick = onCopyToken,
                tooltip = "Copy bearer token",
                leadingIcon = TokenActionIcons.copyTokenButton,
            )
            tooltipOutlinedButton(
                onClick = onRegenerateToken,
                tooltip = "Invalidate old token and restart MCP with a new token",
                leadingIcon = TokenActionIcons.regenerateButton,
            )
            tooltipOutlinedButton(
                onClick = onRevokeToken,
                tooltip = "Delete token and disable MCP",
                leadingIcon = TokenActionIcons.revokeTokenButton,
            )
        }
    }
}

/**
 * Labels and modifiers come from the caller so the same pair of buttons can be reused with other
 * text. modifier styles the row and the other two style each button; the defaults leave them
 * unchanged.
 */
@Composable
fun AiClientConnectButtons(
    onClaudeCode: () -> Unit,
    onCodex: () -> Unit,
    claudeCodeLabel: String,
    codexLabel: String,
    modifier: Modifier = Modifier,
    claudeCodeModifier: Modifier = Modifier,
    codexModifier: Modifier = Modifier,
) {
    // The caller's modifier comes first and fillMaxWidth and horizontalScroll are chained after
    // it, so a caller cannot remove them.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        tooltipButton(
            onClick = onClaudeCode,
            tooltip = "Copy a prompt to connect Claude Code and explore Ipek",
            modifier = claudeCodeModifier,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFD97757),
                contentColor = Color(0xFF231813),
            ),
        ) {
            // The description is null because the Text label beside the icon already names the
            // button.
            Icon(
                imageVector = ClaudeCodexIcons.claudeIcon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
            // Gives an 8 dp gap between the icon and the label.
            Spacer(Modifier.width(8.dp))
            Text(claudeCodeLabel)
        }
        // Mirrors the first button and differs only in callback, tooltip, modifier, colors and
        // icon.
        tooltipButton(
            onClick = onCodex,
            tooltip = "Copy a prompt to connect Codex and explore Ipek",
            modifier = codexModifier,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF3941FF),
                contentColor = Color.White,
            ),
        ) {
            Icon(
                imageVector = ClaudeCodexIcons.codexIcon,
                contentDescription = null,
                modifier = Modifier.size(22.dp),
            )
            Spacer(Modifier.width(8.dp))
            Text(codexLabel)
        }
    }
}
