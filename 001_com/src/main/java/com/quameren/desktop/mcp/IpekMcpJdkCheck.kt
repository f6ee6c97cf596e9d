/*
 * Holds a JDK check outcome: pass flag, optional version and path, message.
 */
package com.quameren.desktop.mcp

data class IpekMcpJdkCheck(
    val ok: Boolean,
    val version: String? = null,
    val path: String? = null,
    val message: String = "",
)
