/*
 * Serializable hosted dashboard destination record; activeReleaseId and operations take their
 * defaults when omitted.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class HostedDashboardDestination(
    val destinationId: String,
    val stableSlug: String,
    val dashboardLabel: String,
    val tenantLabel: String,
    val hostname: String,
    val generation: Long,
    val policyVersion: Long,
    val managedDomain: String,
    val activeReleaseId: String? = null,
    val operations: List<String> = emptyList(),
) {
    val publicUrl: String
        get() = "https://$hostname/$stableSlug/"
}
