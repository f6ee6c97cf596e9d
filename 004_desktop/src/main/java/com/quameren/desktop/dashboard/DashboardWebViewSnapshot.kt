/*
 * Holds the embedded web view's navigation state, starting as loading the overview page.
 */
package com.quameren.desktop.dashboard

data class DashboardWebViewSnapshot(
    val loading: Boolean = true,
    val page: String = "overview",
    @JvmField
    val historyDepth: Int = 0,
    val canGoBack: Boolean = false,
    val canGoForward: Boolean = false,
    val error: String? = null,
)
