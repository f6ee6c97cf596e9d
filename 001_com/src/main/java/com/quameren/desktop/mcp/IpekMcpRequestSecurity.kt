/*
 * Holds the raw Host, Origin and Authorization header values, each nullable so that a missing
 * header can be represented.
 */
package com.quameren.desktop.mcp

data class IpekMcpRequestSecurity(
    val hostHeader: String?,
    val originHeader: String?,
    val authorizationHeader: String?,
)
