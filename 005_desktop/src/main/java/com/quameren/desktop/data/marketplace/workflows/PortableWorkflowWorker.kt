/*
 * Serializable record for one worker in a portable workflow, pairing its reference and plugin with
 * a worker configuration.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.serialization.Serializable

/**
 * Decoding needs ref, pluginId and config; version, schemaHash and displayName may be absent and
 * then become null.
 */
@Serializable
data class PortableWorkflowWorker(
    val ref: String,
    val pluginId: String,
    val version: Int? = null,
    val schemaHash: String? = null,
    val displayName: String? = null,
    val config: WorkerConfig,
)
