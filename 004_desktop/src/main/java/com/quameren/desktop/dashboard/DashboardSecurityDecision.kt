/*
 * Result of a request check: whether allowed, the HTTP status (200 or 403), and a reason code.
 */
package com.quameren.desktop.dashboard

import androidx.compose.runtime.internal.StabilityInferred

@StabilityInferred(parameters = 1)
data class DashboardSecurityDecision(
    val allowed: Boolean,
    val statusCode: Int,
    val reason: String,
)
