/*
 * Shows one Turn on button leading to Settings, only while web chat is in use and the AI
 * connection state is OFF; in every other case it emits nothing.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.ui.components.AiConnection
import com.quameren.desktop.ui.components.ConnectionState

class ConnectAiPrompt(
    private val webChat: Boolean,
    private val connection: AiConnection,
    private val onOpenSettings: () -> Unit,
    private val colors: GuideColors,
) {
    @Composable
    fun renderConnectPrompt(): Unit {
        val webChat = webChat
        val connection = connection
        val onOpenSettings = onOpenSettings
        val colors = colors
        // Offer to turn the AI connection on while it is off.
        if (webChat && connection.state == ConnectionState.OFF) {
            // Shares the guide-connect-ai test tag with ConnectAiSection's settings row, which
            // shows only when webChat is false, so for one webChat value at most one of them emits
            // it.
            showStepperButton(
                onClick = onOpenSettings,
                title = "Open the AI connection in Settings",
                icon = Icons.Default.Link,
                tint = colors.onSurfaceColor(),
                text = "Turn on",
                modifier = Modifier.testTag("guide-connect-ai"),
            )
        }
    }
}
