/*
 * Serializable bundle of control digest records together with their control connections and
 * exclusive input groups, all kept as plain lists.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import kotlinx.serialization.Serializable

@Serializable
data class ControlPlanDigestSnapshot(
    val controls: List<ControlDigestRecord>,
    val connections: List<WorkflowControlConnection>,
    val exclusiveGroups: List<WorkflowExclusiveInputGroup>,
)
