/*
 * Pairs a prepared run specification with its workflow design inspection.
 */
package com.quameren.desktop.domain.usecases.builder

data class WorkflowRunPreparation(
    val specification: PreparedRunSpecification,
    val inspection: WorkflowDesignInspection
)
