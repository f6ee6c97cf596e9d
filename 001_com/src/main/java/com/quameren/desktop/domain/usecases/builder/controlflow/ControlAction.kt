package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.workerplugin.sdk.domain.OutputPortRef

/**
 * A proposed exclusive input group: several outputs that reach one worker input through the paths
 * of a Route, offered to the user as alternatives before [ExclusiveGroupFactory] makes the group.
 */
data class ControlAction(
    val routeId: String,
    val joinId: String,
    val targetWorkerId: String,
    val targetInputPortId: String,
    val sources: List<OutputPortRef>,
)
