/*
 * Pairs an exclusive input group definition with the path id assigned to each of its source output
 * ports.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.workerplugin.sdk.domain.OutputPortRef

data class CompiledExclusiveGroup(
    val definition: WorkflowExclusiveInputGroup,
    val sourcePathIds: Map<OutputPortRef, String>,
)
