/*
 * Renders the "Connect your AI" guide section into the caller's column: a title, a caption chosen
 * from the flag and the connection status, and, when the flag is off, Claude Code and Codex
 * connect buttons plus a link to Settings. The flag is tested before the status, so the status
 * only shapes the caption when the flag is on. All actions are callbacks from the caller, and the
 * class keeps no state of its own.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.navigation.AiConnectionStatus
import com.quameren.desktop.ui.navigation.ConnectionStatus
import com.quameren.desktop.ui.navigation.McpConnectionActions

class ConnectSectionContent(
    private val showAiConnect: Boolean,
    private val status: AiConnectionStatus,
    private val onClaudeCode: () -> Unit,
    private val onCodex: () -> Unit,
    private val colors: GuideColors,
    private val onOpenSettings: () -> Unit,
) {
    @Composable
    fun ColumnScope.render() {
        TitledText("Connect your AI")
        // Branches are tried in order. When the flag is false, the status is never read. When it
        // is true, OFF, ACTIVE and IDLE each get their own line, and any other level falls to the
        // closing default. For example, ACTIVE with a displayName of "X" gives "X is connected."
        val caption = when {
            !showAiConnect -> "Copy the prompt for your AI app and paste it there. Your AI " +
                "connects itself to Quillpad."

            status.level == ConnectionStatus.OFF ->
                "The AI connection is off. Turn it on so your AI can reach this project."

            status.level == ConnectionStatus.ACTIVE ->
                "${status.displayName} is connected."

            status.level == ConnectionStatus.IDLE ->
                "${status.displayName} connected before. It reconnects when you use it."

            else -> "Your AI wrote the plan for this project."
        }
        CaptionText(caption)

        // This is the same test as the caption's first branch, so the buttons appear exactly when
        // the caption tells the user to copy the prompt into their AI app.
        if (!showAiConnect) {
            McpConnectionActions.AiClientConnectButtons(
                onClaudeCode = onClaudeCode,
                onCodex = onCodex,
                claudeLabel = "Connect Claude Code",
                codexLabel = "Connect Codex",
                modifier = Modifier.padding(top = 10.dp),
                claudeModifier = Modifier.testTag("guide-connect-claude-code"),
                codexModifier = Modifier.testTag("guide-connect-codex"),
            )
            Row(
                modifier = Modifier.padding(top = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Text(
                    "Cursor or another app?",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium,
                )
                GuideNamedAction(
                    name = "Connection details in Settings",
                    description = "guide-connect-ai",
                    colors = colors,
                    onClick = onOpenSettings,
                )
            }
        }
    }
}
