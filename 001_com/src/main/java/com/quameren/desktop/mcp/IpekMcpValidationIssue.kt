/*
 * Holds one validation finding as serializable data: a required code, severity and message, plus
 * optional id references that default to null.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Because each id field has a null default, decoding accepts input that leaves any of them out.
 */
@Serializable
data class IpekMcpValidationIssue(
    val code: String,
    val severity: String,
    val message: String,
    val workerId: String? = null,
    val portId: String? = null,
    val controlId: String? = null,
    val pathId: String? = null,
    val derivedFromWorkerId: String? = null,
    val derivedFromControlId: String? = null
)
