/*
 * Draws the runtime state's endpoint as small on-surface text inside a rounded chip tinted with
 * the surface variant color at 55% opacity.
 */
package com.quameren.desktop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quameren.desktop.mcp.IpekMcpRuntimeState

/** Endpoint text shown inside the MCP settings cards. */
class McpEndpointText(private val state: IpekMcpRuntimeState) {
    @Composable
    fun renderEndpoint() {
        // A null endpoint becomes empty text, so the chip still renders, showing only its padding.
        val endpoint = state.endpoint.orEmpty()
        val bodySmall = MaterialTheme.typography.bodySmall
        val onSurface = MaterialTheme.colorScheme.onSurface
        // Clip comes before background so the tint follows the 6 dp corners; the padding added
        // later in Text lands inside the tinted area.
        val modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
        Text(
            text = endpoint,
            modifier = modifier.padding(horizontal = 10.dp, vertical = 8.dp),
            color = onSurface,
            style = bodySmall,
        )
    }

}
