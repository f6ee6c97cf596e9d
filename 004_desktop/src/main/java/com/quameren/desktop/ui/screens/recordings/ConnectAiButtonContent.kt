/*
 * Shows a "Turn on" footer icon button that opens Settings, but only while the connect flag is set
 * and the AI connection level is OFF. In every other case it composes nothing, and the click is
 * handed straight to the caller's onOpenSettings.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.quameren.desktop.ui.navigation.AiConnectionStatus
import com.quameren.desktop.ui.navigation.ConnectionStatus

class ConnectAiButtonContent(
    private val showConnectAi: Boolean,
    private val status: AiConnectionStatus,
    private val onOpenSettings: () -> Unit,
    private val colors: GuideColors,
) {
    @Composable
    fun render() {
        // Both tests must pass, so a flag of false, or an ACTIVE or IDLE level, leaves no button
        // in the footer.
        if (showConnectAi && status.level == ConnectionStatus.OFF) {
            GuideFooterIconButton(
                onClick = onOpenSettings,
                description = "Open the AI connection in Settings",
                icon = Icons.Default.Link,
                color = colors.accent,
                label = "Turn on",
                modifier = Modifier.testTag("guide-connect-ai"),
            )
        }
    }
}
