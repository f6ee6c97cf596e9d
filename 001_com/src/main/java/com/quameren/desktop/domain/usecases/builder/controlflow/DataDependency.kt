/*
 * Edge between two worker nodes; other node kinds cannot be producer or consumer.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

data class DataDependency(
    val producer: WorkflowNodeRef.Worker,
    val consumer: WorkflowNodeRef.Worker,
)
