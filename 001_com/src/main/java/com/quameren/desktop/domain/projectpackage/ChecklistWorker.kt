package com.quameren.desktop.domain.projectpackage

import kotlinx.serialization.Serializable

/**
 * Outcome reported by a checklist worker.
 */
@Serializable
data class ChecklistWorker(
    val pluginId: String,
    val displayName: String,
    val version: Int,
    val outcome: String,
)
