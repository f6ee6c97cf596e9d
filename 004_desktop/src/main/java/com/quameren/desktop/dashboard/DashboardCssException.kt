/*
 * Carries a failure message together with the rule name and reason as fields.
 */
package com.quameren.desktop.dashboard

class DashboardCssException(
    message: String,
    val ruleName: String,
    val reason: String,
) : IllegalArgumentException(message)
