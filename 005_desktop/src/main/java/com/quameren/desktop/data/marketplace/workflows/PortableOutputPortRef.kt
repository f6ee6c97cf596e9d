/*
 * Serializable reference to one output port, identified by worker and output port id.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class PortableOutputPortRef(
    val worker: String,
    val outputPortId: String,
)
