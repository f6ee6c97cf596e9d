package com.quameren.desktop.workerplugins.schema

import kotlinx.serialization.Serializable

/**
 * Simplified conditional entry in serializable form.
 */
@Serializable
data class PortableConditional(
    val property: String,
    val equals: String,
)
