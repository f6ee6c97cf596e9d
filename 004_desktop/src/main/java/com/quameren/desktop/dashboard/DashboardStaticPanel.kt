/*
 * Immutable value holding a titled panel's optional body, item list and optional status.
 */
package com.quameren.desktop.dashboard

data class DashboardStaticPanel(
    val title: String,
    val body: String?,
    val items: List<String>,
    val status: String?,
)
