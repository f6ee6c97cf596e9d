/*
 * Exposes findNotice as a function that maps a handle to a nullable notice.
 */
package com.quameren.desktop.dashboard

private class HandleLookup(private val actions: DashboardActions) : (String) -> DashboardNotice? {
        override fun invoke(handle: String): DashboardNotice? = actions.findNotice(handle)
    }
