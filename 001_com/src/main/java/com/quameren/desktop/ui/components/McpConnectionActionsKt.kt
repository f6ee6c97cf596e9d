/*
 * Renders the controls for connecting AI clients to the MCP server and for managing its bearer
 * token. McpConnectionActions stacks a row of two client prompt buttons, a button for other
 * clients and a scrolling row of token buttons, passing each callback straight through. It holds
 * no state and leaves copying, regenerating and revoking to the caller. AiClientConnectButtons
 * turns the optional copied value into a flag for one of its two buttons, and CopiedLabel animates
 * that button between its label and a "Prompt copied" confirmation.
 */
package com.quameren.desktop.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.unit.dp

@Composable
fun McpConnectionActions(
    onCopyClaudeConfig: () -> Unit,
    onCopyCodexConfig: () -> Unit,
    onCopyOtherClientDetails: () -> Unit,
    onCopyToken: () -> Unit,
    onRegenerateToken: () -> Unit,
    onRevokeToken: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only the four required arguments are passed, so copied stays null and neither button
        // shows the confirmation from this call site.
        AiClientConnectButtons(
            onClaudeCode = onCopyClaudeConfig,
            onCodex = onCopyCodexConfig,
            claudeCodeLabel = "Copy prompt for Claude Code",
            codexLabel = "Copy prompt for Codex",
        )
        ActionButton(
            onCopyOtherClientDetails,
            "Copy the endpoint, transport and authorization header for another MCP client",
        ) {
            Text("Other MCP client")
        }
        // Horizontal scrolling keeps the three token buttons on one line when space is narrow
        // instead of wrapping them.
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ActionButton(onCopyToken, "Copy bearer token") {
                Text("Copy token")
            }
            ActionButton(
                onRegenerateToken,
                "Invalidate old token and restart MCP with a new token",
            ) {
                Text("Regenerate token")
            }
            ActionButton(onRevokeToken, "Delete token and disable MCP") {
                Text("Revoke token")
            }
        }
    }
}

/**
 * The row modifier is extended with fillMaxWidth and horizontal scrolling, while the other two
 * modifiers go to the first and second button. A copied value of null leaves both buttons showing
 * their labels.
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
    copied: AiClient? = null,
) {
    Row(
        modifier = modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Button colors are fixed here and cannot be changed through this function's parameters.
        ColoredActionButton(
            onClick = onClaudeCode,
            tooltip = "Copy a prompt to connect Claude Code and explore Ipek",
            modifier = claudeCodeModifier,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFFD97757),
                contentColor = Color(0xFF231813),
            ),
        ) {
            // The flag is true only when copied equals this button's own enum constant, so at most
            // one of the two buttons confirms at a time.
            CopiedLabel(
                icon = ConnectPrompts.claudeCodeIcon(),
                label = claudeCodeLabel,
                copied = copied == AiClient.CLAUDE_CODE,
            )
        }
        ColoredActionButton(
            onClick = onCodex,
            tooltip = "Copy a prompt to connect Codex and explore Ipek",
            modifier = codexModifier,
            colors = ButtonDefaults.buttonColors(
                containerColor = Color(0xFF3941FF),
                contentColor = Color.White,
            ),
        ) {
            CopiedLabel(
                icon = ConnectPrompts.codexIcon(),
                label = codexLabel,
                copied = copied == AiClient.CODEX,
            )
        }
    }
}

@Composable
private fun CopiedLabel(
    icon: ImageVector,
    label: String,
    copied: Boolean,
) {
    // Progress runs from 0 to 1 over 180 ms. If copied flips back partway, the animation reverses
    // from the current value, so a flip at about 90 ms starts the fade back near 0.5.
    val copiedProgress = animateFloatAsState(
        targetValue = if (copied) 1f else 0f,
        animationSpec = tween(durationMillis = 180),
        label = "prompt-copied",
    )
    // Both rows are centered on top of each other. The Box is as wide as the wider row that is
    // present, so the button can change size while the confirmation row is shown.
    Box(contentAlignment = Alignment.Center) {
        // The regular label fades out while the confirmation fades in; once copied it is hidden from accessibility.
        Row(
            modifier = Modifier
                .alpha(1f - copiedProgress.value)
                .then(if (copied) Modifier.clearAndSetSemantics {} else Modifier),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The text beside the icon already names the action, so the icon has no description of
            // its own.
            Icon(icon, contentDescription = null, modifier = Modifier.size(22.dp))
            Spacer(Modifier.width(8.dp))
            Text(label)
        }
        // Keeping the confirmation while progress is above 0 lets it fade out after copied turns
        // false. It leaves composition only once progress reaches 0. When copied turns true, the
        // row is added at once with an alpha of 0.
        if (copied || copiedProgress.value > 0f) {
            Row(
                modifier = Modifier.alpha(copiedProgress.value),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon has no description of its own because the text after it already gives
                // the message.
                Icon(Icons.Default.Check, contentDescription = null, modifier = Modifier.size(20.dp))
                Spacer(Modifier.width(8.dp))
                Text("Prompt copied")
            }
        }
    }
}
