/*
 * Holds a worker and optional output port; both default when absent.
 */
package com.quameren.desktop.data.marketplace.workflows

import kotlinx.serialization.Serializable

@Serializable
data class PortablePrimaryOutput(
    val worker: String = "",
    val outputPortId: String? = null,
)
