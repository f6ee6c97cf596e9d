/*
 * Pairs a scheduler dependency with the input availability reported for it.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.models.builder.InputAvailability

internal data class UnavailableSchedulerDependency(
    val dependency: SchedulerDependency,
    val availability: InputAvailability,
)
