/*
 * Result of a permission check; errorCode defaults to permission_required even when allowed is
 * true.
 */
package com.quameren.desktop.mcp

data class IpekMcpPermissionDecision(
    val allowed: Boolean,
    val errorCode: String = "permission_required",
    val message: String = "",
    val requiredPermissions: List<IpekMcpPermission> = emptyList(),
)
