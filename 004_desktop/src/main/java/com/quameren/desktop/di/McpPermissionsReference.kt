/*
 * Adapts the settings store to a no-argument function that calls the store's permissions on each
 * invocation instead of keeping one value.
 */
package com.quameren.desktop.di

import com.quameren.desktop.mcp.IpekMcpPermissions
import com.quameren.desktop.mcp.IpekMcpSettingsStore

private class McpPermissionsReference(
    private val store: IpekMcpSettingsStore,
) : () -> IpekMcpPermissions {
    override fun invoke(): IpekMcpPermissions {
        return store.permissions()
    }
}
