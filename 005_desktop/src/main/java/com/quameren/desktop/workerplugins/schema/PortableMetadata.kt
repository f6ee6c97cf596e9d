package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.Serializable

/**
 * Serializable metadata describing a plugin.
 */
@Serializable
data class PortableMetadata(
    val id: String,
    val name: String,
    val description: String = "",
    val icon: String = "",
    val color: Long = 0,
    val category: String = "General",
    val usesDatastore: Boolean = false,
)
