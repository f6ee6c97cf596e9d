/*
 * Carries one workflow control row, its definition kept as versioned JSON text.
 */
package com.quameren.desktop.database

data class SelectWorkflowControlsByWorkflow(
    val id: String,
    val workflowId: String,
    val kind: String,
    val definitionVersion: Long,
    val definitionJson: String,
)
