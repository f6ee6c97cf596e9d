package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

/** A dashboard release as published to a remote provider. */
@Serializable
data class DashboardRemoteRelease(
    val provider: PublishTarget,
    val releaseId: String,
    val versionId: String? = null,
    val stableUrl: String,
    val publicationId: String,
    val marker: String,
    val publishedAt: Long,
    val dataAsOf: Long? = null,
    val visibility: AccessVisibility = AccessVisibility.UNKNOWN,
    val verified: Boolean = false,
)
