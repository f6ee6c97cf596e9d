package com.quameren.desktop.domain.projectpackage

/**
 * Structural identity of a review row: the component that surfaced it (a workflow slug or a
 * dashboard id), the worker, and the parameter path.
 */
data class ReviewRowKey(
    val workflowSlug: String? = null,
    val dashboardId: String? = null,
    val worker: String? = null,
    val paramPath: List<String>,
)
