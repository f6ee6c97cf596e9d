package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

/**
 * Serializable record of the dashboard's active build hashes and any pending build status.
 */
@Serializable
data class DashboardBuildState(
    val activeSourceHash: String? = null,
    val activeJarHash: String? = null,
    val activeArtifactHash: String? = null,
    val activeCapabilityHash: String? = null,
    val sdkVersion: String? = null,
    val pendingStatus: String? = null,
    val pendingMessage: String? = null,
    val updatedAt: Long = System.currentTimeMillis(),
)
