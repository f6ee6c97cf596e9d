/*
 * Serializable record naming a worker, its iterated input port and its maxItems count.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

import kotlinx.serialization.Serializable

@Serializable
data class UnattendedFanOutWorkerPolicy(
    val workerId: String,
    val iteratedInputPortId: String,
    val maxItems: Int,
)
