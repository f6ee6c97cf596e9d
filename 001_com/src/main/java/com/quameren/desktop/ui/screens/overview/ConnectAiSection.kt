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
import com.quameren.desktop.ui.components.AiConnection
import com.quameren.desktop.ui.components.ConnectionDetails
import com.quameren.desktop.ui.components.ConnectionState

class ConnectAiSection(
    private val webChat: Boolean,
    private val connection: AiConnection,
    private val onConnectClaudeCode: () -> Unit,
    private val onConnectCodex: () -> Unit,
    private val details: ConnectionDetails?,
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
        // Only a local AI gets a subtitle; web chat passes null.
        val connectSubtitle = if (!webChat) "Desktop app or terminal" else null
        showStepLabel(label = "Connect your AI", subtitle = connectSubtitle)

        val connectHint =
            when {
                !webChat ->
                    "Copy the prompt and paste it into your AI on this computer. " +
                        "Lumora's MCP server runs on localhost, so a web chat can't reach it."
                connection.state == ConnectionState.OFF ->
                    "The AI connection is off. Turn it on so your AI can reach this project."
                connection.state == ConnectionState.ACTIVE -> "${connection.name} is connected."
                connection.state == ConnectionState.IDLE ->
                    "${connection.name} connected before. It reconnects when you use it."
                else -> "Your AI wrote the plan for this project."
            }
        showSectionTitle(connectHint)

        // The remaining controls set up a local client, so web chat stops here.
        if (webChat) return

        // Highlights the client held in selectedClient. Its value may be null.
        AiClientConnectButtons(
            onConnectClaudeCode = onConnectClaudeCode,
            onConnectCodex = onConnectCodex,
            claudeCodeLabel = "Connect Claude Code",
            codexLabel = "Connect Codex",
            modifier = Modifier.padding(top = 10.dp),
            claudeCodeModifier = Modifier.testTag("guide-connect-claude-code"),
            codexModifier = Modifier.testTag("guide-connect-codex"),
            selected = selectedClient.value,
        )
        // With no details there is no step action, and the settings row follows the buttons
        // directly.
        if (details != null) showStepAction(details, colors)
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
