package com.quameren.desktop.dashboard

/** An error kind with an optional message. */
data class DashboardViewError(val kind: String, val message: String?)
