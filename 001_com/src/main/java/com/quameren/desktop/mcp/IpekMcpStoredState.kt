package com.quameren.desktop.mcp

/**
 * The stored settings read without writing (IpekMcpSettingsStore.peek()). It never holds the token
 * itself, only whether one is stored.
 */
data class IpekMcpStoredState(
    val enabled: Boolean,
    val host: String,
    val port: Int?,
    val hasToken: Boolean,
    val runControlEnabled: Boolean,
    val permissions: IpekMcpPermissions,
    val allPermissionsEnabled: Boolean,
) {
    val tokenPresent: Boolean
        get() = hasToken

    /** Null until a port is stored. */
    val endpoint: String?
        get() = port?.let { mcpEndpoint(host, it) }
}
