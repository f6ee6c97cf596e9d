/*
 * Builds tab ids by prefixing a key, e.g. "sales" gives "dashboard-tab-sales".
 */
package com.quameren.desktop.ui.screens.dashboard

internal object DashboardTabKeys {
    fun tabIdFor(tabKey: String): String = "dashboard-tab-$tabKey"
}
