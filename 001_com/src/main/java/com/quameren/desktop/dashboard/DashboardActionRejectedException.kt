/*
 * Signals a rejected dashboard action and carries that action's id for callers.
 */
package com.quameren.desktop.dashboard

class DashboardActionRejectedException(
    val actionId: String,
    message: String,
) : IllegalStateException(message)
