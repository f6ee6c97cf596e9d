package com.quameren.desktop.workerplugins.schema

/**
 * Metadata for a worker plugin.
 */
data class WorkerPluginMetadata(
    val id: String,
    val name: String,
    val description: String,
    val icon: String, // Worker-specific icon
    val color: Long, // Color for UI
    val category: String,
    val usesDatastore: Boolean = false
)
