/*
 * Renders the Connect your AI step inside a column: a step label, then a one-line hint picked from
 * the web chat flag and the connection level. Only when web chat is off, it adds buttons to copy a
 * connection prompt for each client, an optional copied message and a link to connection settings.
 * Which client shows as copied comes from the shared selectedClient state, while details supplies
 * the message text; the two are passed in separately. Button clicks go straight to the caller's
 * callbacks.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quameren.desktop.ui.components.AiClient
import com.quameren.desktop.ui.components.AiClientConnectButtons
import com.quameren.desktop.ui.navigation.AiConnectionStatus
import com.quameren.desktop.ui.navigation.ConnectionStatus

class ConnectAiSection(
    private val webChat: Boolean,
    private val connection: AiConnectionStatus,
    private val onConnectClaudeCode: () -> Unit,
    private val onConnectCodex: () -> Unit,
    private val details: AiClient?,
    private val selectedClient: MutableState<AiClient?>,
    private val colors: GuideColors,
    private val onOpenConnectionSettings: () -> Unit,
) {
    @Composable
    fun ColumnScope.renderConnectSection(): Unit {
        val webChat = webChat
        val connection = connection
        val onConnectClaudeCode = onConnectClaudeCode
        val onConnectCodex = onConnectCodex
        val details = details
        val selectedClient = selectedClient
        val colors = colors
        val onOpenConnectionSettings = onOpenConnectionSettings
        // Without web chat the label gets a subtitle naming where the AI must run; with web chat
        // it gets null.
        val connectSubtitle = if (!webChat) "Desktop app or terminal" else null
        StepLabel("Connect your AI", connectSubtitle)

        // The webChat check comes first, so outside web chat the connection level is ignored:
        // webChat false with level ACTIVE still yields the copy-prompt hint. Any level other than
        // OFF, ACTIVE or IDLE falls to the last branch.
        val connectHint =
            when {
                !webChat ->
                    "Copy the prompt and paste it into your AI on this computer. " +
                        "Ipek's MCP server runs on localhost, so a web chat can't reach it."
                connection.level == ConnectionStatus.OFF ->
                    "The AI connection is off. Turn it on so your AI can reach this project."
                connection.level == ConnectionStatus.ACTIVE -> "${connection.displayName} is connected."
                connection.level == ConnectionStatus.IDLE ->
                    "${connection.displayName} connected before. It reconnects when you use it."
                else -> "Your AI wrote the plan for this project."
            }
        SectionTitle(connectHint)

        // In web chat the hint is the whole step; the buttons and settings row below serve only a
        // local AI.
        if (webChat) return

        // Reading selectedClient.value during composition makes this step recompose when the
        // copied client changes.
        AiClientConnectButtons(
            onClaudeCode = onConnectClaudeCode,
            onCodex = onConnectCodex,
            claudeCodeLabel = "Connect Claude Code",
            codexLabel = "Connect Codex",
            modifier = Modifier.padding(top = 10.dp),
            claudeCodeModifier = Modifier.testTag("guide-connect-claude-code"),
            codexModifier = Modifier.testTag("guide-connect-codex"),
            copied = selectedClient.value,
        )
        // With no prompt copied there is no copied message, and the settings row follows the
        // buttons directly.
        if (details != null) StepSubtitle(details.copiedMessage, colors)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Cursor or another app?",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            showStepRow(
                label = "Connection details in Settings",
                testTag = "guide-connect-ai",
                colors = colors,
                onClick = onOpenConnectionSettings,
            )
        }
    }
}
