/*
 * Orders run summaries by createdAt ascending, so the oldest comes first.
 */
package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.usecases.builder.WorkflowRunSummary

fun compareByCreatedAt(): Comparator<WorkflowRunSummary> = compareBy { it.createdAt }
