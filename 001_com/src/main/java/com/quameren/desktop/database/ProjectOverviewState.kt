/*
 * Immutable record of per-project overview values, with equality and copy() generated by the data
 * class.
 */
package com.quameren.desktop.database

data class ProjectOverviewState(
    val id: Long,
    val detailsExpanded: Long,
    val splitFraction: Double,
    val lastReviewedAt: Long?,
    val activityInitialized: Long,
    val activityVersion: Long
)
