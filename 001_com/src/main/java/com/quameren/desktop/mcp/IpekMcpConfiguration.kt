package com.quameren.desktop.mcp

/**
 * What the server starts with, as loaded by IpekMcpSettingsStore.load(). The token is the real
 * bearer token; a blank token rejects every request.
 */
data class IpekMcpConfiguration(
    val enabled: Boolean,
    val host: String,
    val port: Int,
    val token: String,
    val permissions: IpekMcpPermissions = IpekMcpPermissions.default(),
)
