/*
 * Immutable value holder for a dashboard confirmation page, where returnHref may be null.
 */
package com.quameren.desktop.dashboard

data class DashboardConfirmationPage(
    val actionId: String,
    val intentToken: String,
    val lines: List<String>,
    val warnings: List<String>,
    val returnHref: String?
)
