/*
 * Directed edge from a control output reference to a dependent workflow node.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

data class ControlDependency(
    val from: ControlOutputRef,
    val to: WorkflowNodeRef,
)
