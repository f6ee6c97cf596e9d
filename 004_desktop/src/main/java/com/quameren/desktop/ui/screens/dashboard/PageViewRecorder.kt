/*
 * Passes each page view's route descriptor and depth unchanged to the dashboard session's
 * tracking.
 */
package com.quameren.desktop.ui.screens.dashboard

import com.quameren.desktop.dashboard.DashboardSession

class PageViewRecorder(private val dashboard: DashboardSession) {
    operator fun invoke(routeDescriptor: String, depth: Int) {
        dashboard.trackPageViewed(routeDescriptor, depth)
    }
}
