/*
 * Serializable record holding a length, a SHA-256 string and a prefix.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import kotlinx.serialization.Serializable

@Serializable
data class BoundedOperandPreview(
    val length: Int,
    val sha256: String,
    val prefix: String,
)
