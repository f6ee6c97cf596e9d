/*
 * Credential a worker needs at a parameter path; only worker lacks a default and must appear.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class PortableRequiredCredential(
    val worker: String,
    val paramPath: List<String> = emptyList(),
    val label: String = "",
    val description: String = "",
    val required: Boolean = true,
)
