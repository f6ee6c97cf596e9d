/*
 * Holds a serializable summary of one control run, where only the id, kind, label and status must
 * be given.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Every other field has a default of null or zero, so input without those fields still decodes.
 */
@Serializable
data class IpekMcpControlRunSummary(
    val controlId: String,
    val kind: String,
    val label: String,
    val status: String,
    val routeId: String? = null,
    val selectedPathId: String? = null,
    val selectedPathLabel: String? = null,
    val selectedPathStatus: String? = null,
    val notSelectedWorkerCount: Int = 0,
    val reasonCode: String? = null,
    val safeDetail: String? = null
)
