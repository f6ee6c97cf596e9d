/*
 * Carries a serializable route summary: matching join id, nesting depth, and member and
 * terminal-member counts keyed by path id.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpRouteScopeSummary(
    val routeId: String,
    val matchingJoinId: String,
    val nestingDepth: Int,
    val memberCountsByPathId: Map<String, Int>,
    val terminalMemberCountsByPathId: Map<String, Int>,
)
