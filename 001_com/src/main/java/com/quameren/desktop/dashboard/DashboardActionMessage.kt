/*
 * Holds a titled message, with flags for refreshing and opening settings.
 */
package com.quameren.desktop.dashboard

data class DashboardActionMessage(
    val title: String,
    val message: String,
    val refresh: Boolean,
    val opensSettings: Boolean = false,
)
