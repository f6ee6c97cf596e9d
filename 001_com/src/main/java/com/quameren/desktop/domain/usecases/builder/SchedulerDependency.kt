/*
 * Immutable value linking a worker's input port to an output port, marked required or not.
 */
package com.quameren.desktop.domain.usecases.builder

data class SchedulerDependency(
    val workerId: String,
    val inputPortId: String,
    val outputPortId: String,
    val required: Boolean,
)
