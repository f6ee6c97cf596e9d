/*
 * Links a worker's input port to an output port, marked as required or optional.
 */
package com.quameren.desktop.domain.usecases.builder

internal data class SchedulerDependency(
    val workerId: String,
    val inputPortId: String,
    val outputPortId: String,
    val required: Boolean,
)
