package com.quameren.desktop.dashboard

/** The publish dialog's jobs name the open project's dashboard session so. */
typealias DashboardProjectSession = DashboardSession
