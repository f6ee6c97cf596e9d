/*
 * Holds either a launch that is ready to run, or a blocked launch with its error, a reason and a
 * map of input availability.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability

internal sealed interface LaunchState {
    data class Ready(val launch: ScheduledWorkerLaunch) : LaunchState
    data class Blocked(
        val error: Throwable,
        val reason: String,
        val inputAvailability: Map<String, InputAvailability>,
    ) : LaunchState
}
