package com.quameren.desktop.domain.models.builder

import com.quameren.workerplugin.sdk.domain.OutputPortRef
import kotlinx.serialization.Serializable

/**
 * Property names are the kotlinx.serialization keys, so renaming one changes the stored form;
 * equality compares sources in list order, so reordered ports make an unequal group.
 */
@Serializable
// WorkflowExclusiveInputGroup defines which worker input receives one of several join-source output ports.
data class WorkflowExclusiveInputGroup(
    // Immutable record identifier.
    val id: String,
    // routeId identifies the route where this join group is represented.
    val routeId: String,
    // joinId identifies the join node that owns these exclusive inputs.
    val joinId: String,
    // targetWorkerId identifies the worker input owner.
    val targetWorkerId: String,
    // targetInputPortId identifies the worker input route port.
    val targetInputPortId: String,
    // sources stores the source output ports for the join inputs.
    val sources: List<OutputPortRef>
)
