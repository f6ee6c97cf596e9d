/*
 * Serializable record of one worker in a portable workflow, where only ref, pluginId and config
 * are required and the other fields default to null or empty.
 */
package com.quameren.desktop.data.marketplace.workflows

import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.serialization.Serializable

/**
 * When decoding, kotlinx.serialization fills properties that are missing from the input with their
 * declared defaults.
 */
@Serializable
data class PortableWorkflowWorker(
    val ref: String,
    val pluginId: String,
    val version: Int? = null,
    val schemaHash: String? = null,
    val displayName: String? = null,
    val config: WorkerConfig,
    val configSnapshots: Map<String, WorkerConfig> = emptyMap(),
)
