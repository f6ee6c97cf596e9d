/*
 * Pairs a node with a mutable index starting at 0; equality includes the index.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.WorkflowNodeRef

data class Frame(val node: WorkflowNodeRef, var nextIndex: Int = 0)
