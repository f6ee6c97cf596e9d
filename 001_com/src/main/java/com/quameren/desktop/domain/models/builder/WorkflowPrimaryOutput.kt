/*
 * Marks one worker's output as primary, with an optional port id.
 */
package com.quameren.desktop.domain.models.builder

import kotlinx.serialization.Serializable

@Serializable
data class WorkflowPrimaryOutput(
    val workerId: String,
    val outputPortId: String? = null,
)
