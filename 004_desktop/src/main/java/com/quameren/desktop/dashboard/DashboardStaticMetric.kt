/*
 * One static metric card, whose value is already text, with optional detail and a tone.
 */
package com.quameren.desktop.dashboard

data class DashboardStaticMetric(
    val label: String,
    val value: String,
    val detail: String?,
    val tone: String,
)
