/*
 * Holds the pending activity items along with review, expansion and scan-error state; nullable
 * fields default to unset.
 */
package com.quameren.desktop.plan

data class ProjectActivityState(
    val pending: List<ProjectActivityItem> = emptyList(),
    val lastReviewedAt: Long? = null,
    val detailsExpanded: Boolean? = null,
    val reviewToken: String? = null,
    val scanError: Boolean = false
)
