/*
 * Holds a serializable summary of one port: its id, label, kind, cardinality and required flag,
 * with optional condition strings, path, formats and allowed sources.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Fields with default values may be missing from decoded input; kotlinx.serialization by default
 * also leaves them out of the output when they equal the default.
 */
@Serializable
data class IpekMcpPortSummary(
    val id: String,
    val label: String,
    val kind: String,
    val cardinality: String,
    val required: Boolean,
    val requiredWhenParameter: String? = null,
    val requiredWhenEquals: String? = null,
    val path: String? = null,
    val formats: List<String> = emptyList(),
    val allowedSources: List<String> = emptyList(),
)
