/*
 * Shows the MCP runtime endpoint as small text on a rounded, translucent chip; when the endpoint
 * is null, the padded chip is drawn with no text.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import com.quameren.desktop.mcp.IpekMcpRuntimeState

@Composable
fun EndpointLabel(
    state: IpekMcpRuntimeState,
) {
    // Clip comes before background so the tinted fill takes the 6dp rounded corners; padding comes
    // after, so it insets the text inside the fill.
    Text(
        text = state.endpoint.orEmpty(),
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.55f))
            .padding(horizontal = 10.dp, vertical = 8.dp),
    )
}
