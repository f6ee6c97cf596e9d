/*
 * Turns the state of up to two MCP client connections into a status level, plus the client name
 * and last-activity time used to label it. fromConnections chooses the level and which connection
 * to report. statusLine and detailMessage then build short and long text from those fields and a
 * caller-supplied current time, using formatAgo for elapsed durations. displayName falls back to
 * "Your AI" when IpekMcpClientNames.pretty yields null.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.mcp.IpekMcpClientConnection
import com.quameren.desktop.mcp.IpekMcpClientNames

data class AiConnectionStatus(
    val level: ConnectionStatus,
    val clientName: String? = null,
    val lastActivityAtMs: Long? = null,
) {
    val displayName: String
        get() = IpekMcpClientNames.pretty(clientName) ?: "Your AI"

    fun statusLine(nowMs: Long): String = when (level) {
        ConnectionStatus.OFF -> "AI not connected"
        ConnectionStatus.NOT_CONNECTED -> "Waiting for your AI"
        ConnectionStatus.ACTIVE -> "$displayName connected"
        // Shows the time since the last activity, or "idle" when no timestamp is stored.
        ConnectionStatus.IDLE -> {
            val mins = lastActivityAtMs?.let { formatAgo(nowMs - it) } ?: "idle"
            "$displayName · $mins"
        }
    }

    fun detailMessage(nowMs: Long): String = when (level) {
        ConnectionStatus.OFF -> "The AI connection is off. Turn it on in Settings and connect Claude Code, Codex or another MCP client."
        ConnectionStatus.NOT_CONNECTED -> "The connection is on. If you already set up Claude Code, Codex or another MCP client, start or reload it: it appears here after its first request. Otherwise open Settings to connect one."
        ConnectionStatus.ACTIVE -> "$displayName is connected to Ipek. Open Settings for the connection and permissions."
        ConnectionStatus.IDLE -> {
            val ago = lastActivityAtMs?.let { formatAgo(nowMs - it) } ?: "a while ago"
            "$displayName last talked to Ipek $ago. It reconnects when you use it; open Settings to check the connection."
        }
    }

    companion object {
        fun fromConnections(
            enabled: Boolean,
            first: IpekMcpClientConnection?,
            second: IpekMcpClientConnection?,
            nowMs: Long,
        ): AiConnectionStatus {
            if (!enabled) {
                // When disabled, the level is OFF but the second connection's name and time are
                // still carried along; activity is not checked.
                return AiConnectionStatus(ConnectionStatus.OFF, second?.clientName, second?.lastActivityAtMs)
            }
            // Picks the connection with the latest lastActivityAtMs, and on a tie maxByOrNull
            // keeps the first one. When both are null, the status is NOT_CONNECTED.
            val best = listOfNotNull(first, second).maxByOrNull { it.lastActivityAtMs }
                ?: return AiConnectionStatus(ConnectionStatus.NOT_CONNECTED)
            // Active while the last request is at most 10 minutes old.
            val level = if (nowMs - best.lastActivityAtMs <= 600_000L) {
                ConnectionStatus.ACTIVE
            } else {
                ConnectionStatus.IDLE
            }
            return AiConnectionStatus(level, best.clientName, best.lastActivityAtMs)
        }

        fun formatAgo(ms: Long): String {
            // Integer division truncates, so 119 s gives 1 min. A negative ms, from a future
            // timestamp, gives a count below 1 and so "just now".
            val minutes = ms / 60_000
            return when {
                minutes < 1 -> "just now"
                minutes < 60 -> "$minutes min ago"
                // Hours and days also truncate: 90 minutes shows "1 h ago" and 3000 minutes shows
                // "2 d ago".
                minutes < 24 * 60 -> "${minutes / 60} h ago"
                else -> "${minutes / 1440} d ago"
            }
        }
    }
}
