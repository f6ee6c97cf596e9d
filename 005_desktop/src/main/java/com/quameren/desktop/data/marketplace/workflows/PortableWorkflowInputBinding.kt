/*
 * Serializable record attaching a PortableInputBinding to one input port, by port id, of a named
 * worker.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class PortableWorkflowInputBinding(
    val worker: String,
    val inputPortId: String,
    val binding: PortableInputBinding,
)
