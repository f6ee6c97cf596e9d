/*
 * Either a collection of string values is available, or nothing is.
 */
package com.quameren.desktop.dashboard

sealed interface DashboardAvailability {
    data class Available(
        val values: Collection<String>,
    ) : DashboardAvailability

    data object Unavailable : DashboardAvailability
}
