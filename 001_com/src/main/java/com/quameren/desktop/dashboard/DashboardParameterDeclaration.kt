/*
 * Describes one dashboard parameter as a serializable record; only propertyName is required, and
 * the display name falls back to it.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

/**
 * kotlinx.serialization uses these defaults for absent fields, so input may carry only
 * propertyName.
 */
@Serializable
data class DashboardParameterDeclaration(
    val propertyName: String,
    val displayName: String = propertyName,
    val type: String = "string",
    val required: Boolean = false,
    val secret: Boolean = false,
    val defaultValue: String? = null,
    val options: List<String> = emptyList(),
    val description: String = "",
)
