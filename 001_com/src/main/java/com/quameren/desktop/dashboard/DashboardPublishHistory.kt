/*
 * Serializable publish record holding the last two verified releases, the latest attempt with its
 * message, and a confirmed fingerprint.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

/**
 * Every property defaults to null, so keys missing from stored data decode as null instead of
 * failing.
 */
@Serializable
data class DashboardPublishHistory(
    val lastVerified: DashboardRemoteRelease? = null,
    val previousVerified: DashboardRemoteRelease? = null,
    val lastAttempt: DashboardRemoteRelease? = null,
    val lastAttemptMessage: String? = null,
    val confirmedFingerprint: String? = null
)
