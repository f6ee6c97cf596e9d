/*
 * Records whether authored CSS was accepted, with an optional explanatory message.
 */
package com.quameren.desktop.dashboard

data class DashboardAuthoredCssValidation(
    val accepted: Boolean,
    val message: String? = null
)
