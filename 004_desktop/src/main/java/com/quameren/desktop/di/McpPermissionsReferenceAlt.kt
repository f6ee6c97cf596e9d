/*
 * Wraps the settings store as a no-argument function that asks it for permissions on every invoke.
 */
package com.quameren.desktop.di

import com.quameren.desktop.mcp.IpekMcpPermissions
import com.quameren.desktop.mcp.IpekMcpSettingsStore

private class McpPermissionsReferenceAlt(private val store: IpekMcpSettingsStore) : () -> IpekMcpPermissions {
    override fun invoke(): IpekMcpPermissions = store.permissions()
}
