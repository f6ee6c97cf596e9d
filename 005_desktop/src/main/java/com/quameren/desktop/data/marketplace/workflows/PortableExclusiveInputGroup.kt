/*
 * Serializable record linking one target worker's input port to a list of source output port
 * references.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

/**
 * When decoding with kotlinx.serialization, a missing sources field becomes an empty list.
 */
@Serializable
data class PortableExclusiveInputGroup(
    val id: String,
    val route: String,
    val join: String,
    val targetWorker: String,
    val targetInputPortId: String,
    val sources: List<PortableOutputPortRef> = emptyList(),
)
