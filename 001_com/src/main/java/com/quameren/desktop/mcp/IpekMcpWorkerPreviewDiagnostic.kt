/*
 * Serializable record pairing a diagnostic code and message with its annotation, parameter and
 * expression.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

@Serializable
data class IpekMcpWorkerPreviewDiagnostic(
    val code: String,
    val annotation: String,
    val parameter: String,
    val expression: String,
    val message: String,
)
