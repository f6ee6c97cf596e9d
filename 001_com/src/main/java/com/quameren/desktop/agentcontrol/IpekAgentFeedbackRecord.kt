package com.quameren.desktop.agentcontrol

import kotlinx.serialization.Serializable

/**
 * Structured feedback recorded about an agent interaction, including whether it was blocked and
 * any workaround or suggested capability.
 */
@Serializable
data class IpekAgentFeedbackRecord(
    val feedbackId: String,
    val createdAtEpochMs: Long,
    val agentSurface: String,
    val category: String,
    val severity: String,
    val blocked: Boolean,
    val summary: String,
    val workaround: String? = null,
    val suggestedCapability: String? = null,
    val relatedTools: List<String> = emptyList()
) {
    /** Summary with optional workaround and capability, capped at 2000 characters. */
    fun analyticsSummary(): String =
        buildString {
            // The 2000-character cap applies after appending, so a long summary can cut off the
            // workaround and capability text.
            append(summary)
            // Null parts add nothing, not even their label.
            workaround?.let { append(" Workaround: ").append(it) }
            suggestedCapability?.let { append(" Suggested capability: ").append(it) }
        }.take(2_000)
}
