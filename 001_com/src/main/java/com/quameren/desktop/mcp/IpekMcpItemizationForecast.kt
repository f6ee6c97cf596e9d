/*
 * Holds a serializable forecast for one worker that iterates over an input port: predicted item
 * count and input size, concurrency and pacing, limits, timeout and warnings.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from decoded input, which leaves predictedItems and
 * predictedInputBytes null, both flags false and warnings empty.
 */
@Serializable
data class IpekMcpItemizationForecast(
    val workerId: String,
    val displayName: String,
    val iteratedInputPortId: String,
    val iteratedPortLabel: String,
    val itemCountConfidence: String,
    val predictedItems: Int? = null,
    val predictedItemsIsLowerBound: Boolean = false,
    val predictedInputBytes: Long? = null,
    val concurrency: Int,
    val minimumStartIntervalMs: Long,
    val onItemFailure: String,
    val maxItems: Int,
    val overallTimeoutSeconds: Long,
    val requiresAcknowledgement: Boolean,
    val exceedsConfiguredLimit: Boolean = false,
    val warnings: List<String> = emptyList(),
)
