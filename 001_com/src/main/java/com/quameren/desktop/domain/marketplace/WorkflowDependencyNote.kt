/*
 * Describes one worker dependency by id, version, name and text outcome.
 */
package com.quameren.desktop.domain.marketplace

data class WorkflowDependencyNote(
    val pluginId: String,
    val version: Int,
    val displayName: String,
    val outcome: String,
)
