/*
 * Serializable record of one named issue, holding a code, a message and a fatal flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerTestParameterIssue(
    val name: String,
    val code: String,
    val message: String,
    val fatal: Boolean,
)
