/*
 * Serializable summary of whether a run can start or stop, which confirmations apply, and why.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpRunControlSummary(
    val enabled: Boolean,
    val canStartRun: Boolean,
    val canStopRun: Boolean,
    val requiresAppConfirmation: Boolean,
    val requiresAgentAcknowledgement: Boolean = true,
    val reason: String,
    val suggestedAction: String
)
