/*
 * Serializable record of a mutation's fingerprint, target state and timing change; schemaVersion
 * defaults to 1.
 */
package com.quameren.desktop.automation.persistence

import kotlinx.serialization.Serializable

@Serializable
data class AutomationMutationAuditSummary(
    val schemaVersion: Int = 1,
    val mutationFingerprint: String,
    val targetState: String,
    val timingChanged: Boolean
)
