/*
 * Wraps a controller as a callable that passes each page and index to recordPageViewed unchanged.
 */
package com.quameren.desktop.ui.screens.dashboard

import com.quameren.desktop.dashboard.DashboardController

internal class RecordPageViewedRef(
    private val controller: DashboardController
) {
    operator fun invoke(page: String, index: Int) {
        controller.recordPageViewed(page, index)
    }
}
