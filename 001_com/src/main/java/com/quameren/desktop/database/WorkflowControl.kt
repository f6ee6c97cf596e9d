/*
 * Holds one workflow control's kind plus its versioned JSON definition.
 */
package com.quameren.desktop.database

data class WorkflowControl(
    val id: String,
    val workflowId: String,
    val kind: String,
    val definitionVersion: Long,
    val definitionJson: String
)
