/*
 * Holds a dataset's id, title and the reason given for its unavailability.
 */
package com.quameren.desktop.dashboard

data class DashboardUnavailableDataset(
    val id: String,
    val title: String,
    val reason: String,
)
