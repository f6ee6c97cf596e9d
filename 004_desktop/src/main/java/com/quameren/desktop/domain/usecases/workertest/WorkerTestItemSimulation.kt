/*
 * Records item index, optional count and attempt for an iterated port.
 */
package com.quameren.desktop.domain.usecases.workertest

data class WorkerTestItemSimulation(
    val iteratedInputPortId: String,
    val itemIndex: Int,
    val count: Int?,
    val attempt: Int,
)
