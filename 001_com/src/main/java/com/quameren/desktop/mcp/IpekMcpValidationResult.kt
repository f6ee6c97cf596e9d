/*
 * Serializable result holding a validity flag, error and warning counts, and the issue list.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * If input omits rootCauseErrors, it takes the value of errors.
 */
@Serializable
data class IpekMcpValidationResult(
    val valid: Boolean,
    val errors: Int,
    val warnings: Int,
    val rootCauseErrors: Int = errors,
    val issues: List<IpekMcpValidationIssue>
)
