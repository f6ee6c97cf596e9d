/*
 * Builds a suspend lambda that closes the given session only when it is run.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.dashboard.DashboardSession

import kotlinx.coroutines.CoroutineScope

internal fun DashboardSessionCloser(session: DashboardSession): suspend CoroutineScope.() -> Unit =
    { session.close() }
