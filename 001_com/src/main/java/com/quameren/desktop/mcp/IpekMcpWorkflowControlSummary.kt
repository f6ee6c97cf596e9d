/*
 * Holds one serializable summary of a workflow control, with identity, optional routing and source
 * fields, a path count and a validity flag.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * When decoding, id, kind, name and valid must be present, while properties with defaults may be
 * omitted.
 */
@Serializable
data class IpekMcpWorkflowControlSummary(
    val id: String,
    val kind: String,
    val name: String,
    val presentation: String? = null,
    val routeId: String? = null,
    val matchingJoinId: String? = null,
    val pathCount: Int = 0,
    val sourceCategory: String? = null,
    val sourceProvenance: String? = null,
    val valid: Boolean,
)
