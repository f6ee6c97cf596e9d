/*
 * Describes one parameter for preview as a kotlinx-serializable value carrying naming, kind,
 * default, options and display flags.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent when decoding; a null required stays distinct from false.
 */
@Serializable
data class IpekMcpParamPreview(
    val propertyName: String,
    val displayName: String,
    val kind: String,
    val description: String,
    val defaultValue: String? = null,
    val required: Boolean? = null,
    val options: List<String> = emptyList(),
    val advanced: Boolean = false,
    val order: Int = 0,
    val sensitive: Boolean = false,
)
