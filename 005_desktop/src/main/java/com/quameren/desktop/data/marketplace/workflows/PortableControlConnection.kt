/*
 * A serializable record of one identified link from a control output to a workflow node.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class PortableControlConnection(
    val id: String,
    val from: PortableControlOutputRef,
    val to: PortableWorkflowNodeRef,
)
