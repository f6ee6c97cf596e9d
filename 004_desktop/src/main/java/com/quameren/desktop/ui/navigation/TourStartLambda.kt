/*
 * Builds a suspending block, run with a CoroutineScope receiver, that calls startServer on the
 * given dashboard session each time it runs.
 */
package com.quameren.desktop.ui.navigation

import com.quameren.desktop.dashboard.DashboardSession
import kotlinx.coroutines.CoroutineScope

internal fun TourStartLambda(session: DashboardSession): suspend CoroutineScope.() -> Unit = {
    session.startServer()
}
