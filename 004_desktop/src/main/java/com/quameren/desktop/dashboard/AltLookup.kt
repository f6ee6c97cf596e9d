/*
 * Wraps findWarning as a function from an alt string to a notice.
 */
package com.quameren.desktop.dashboard

private class AltLookup(private val actions: DashboardActions) : (String) -> DashboardNotice? {
        override fun invoke(alt: String): DashboardNotice? = actions.findWarning(alt)
    }
