/*
 * Holds a list of item events and a flag that marks the list as truncated.
 */
package com.quameren.desktop.domain.usecases.builder.itemization

data class WorkerItemEventLog(
    val events: List<WorkerItemEvent> = emptyList(),
    val truncated: Boolean = false,
)
