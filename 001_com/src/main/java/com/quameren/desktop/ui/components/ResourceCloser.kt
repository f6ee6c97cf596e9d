/*
 * Closes the given dashboard controller when called from a coroutine.
 */
package com.quameren.desktop.ui.components

import com.quameren.desktop.dashboard.DashboardController

class ResourceCloser(private val controller: DashboardController) {
    suspend fun closeResource() { controller.close() }

}
