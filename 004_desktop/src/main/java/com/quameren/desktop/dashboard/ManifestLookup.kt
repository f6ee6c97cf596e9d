/*
 * Adapts loadPendingAction into a function from an action id to a confirmation page, or null.
 */
package com.quameren.desktop.dashboard

private class ManifestLookup(private val actions: DashboardActions) :
        (String) -> DashboardConfirmationPage? {
        override fun invoke(actionId: String): DashboardConfirmationPage? =
            actions.loadPendingAction(actionId)
    }
