/*
 * Describes one named output property as a serializable record with optional text fields.
 */
package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.Serializable

/**
 * Only propertyName is required when decoding; missing fields default to empty strings.
 */
@Serializable
data class PortableOutputField(
    val propertyName: String,
    val displayName: String = "",
    val description: String = "",
    val subfolderPattern: String = ""
)
