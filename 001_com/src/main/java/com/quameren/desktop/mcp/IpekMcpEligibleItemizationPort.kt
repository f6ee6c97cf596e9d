/*
 * Holds one serializable record pairing a worker and one of its ports with flags for required,
 * bound, recommended and currently iterated, plus a reason.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * The generated serializer uses the property names as keys, so renaming a property changes its
 * encoded form.
 */
@Serializable
data class IpekMcpEligibleItemizationPort(
    val workerId: String,
    val workerName: String,
    val portId: String,
    val portLabel: String,
    val kind: String,
    val cardinality: String,
    val required: Boolean,
    val isBound: Boolean,
    val recommended: Boolean,
    val reason: String,
    val currentlyIterated: Boolean,
)
