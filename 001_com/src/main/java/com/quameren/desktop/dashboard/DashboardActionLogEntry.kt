/*
 * Holds one logged dashboard action with its parameters, outcome and any related run request ids.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

/**
 * The generated serializer treats the defaulted fields as optional when decoding.
 */
@Serializable
data class DashboardActionLogEntry(
    val timestamp: Long,
    val actionId: String,
    val parameterSummary: Map<String, List<String>>,
    val actor: String = "dashboard_user",
    val actionKind: String,
    val outcome: String,
    val reason: String? = null,
    val runRequestIds: List<String> = emptyList(),
)
