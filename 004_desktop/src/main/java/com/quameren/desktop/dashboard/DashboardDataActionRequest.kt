/*
 * Immutable holder of a token, bundle id, page, fresh-data flag and multi-valued field and
 * parameter maps.
 */
package com.quameren.desktop.dashboard

data class DashboardDataActionRequest(
    val token: String,
    val bundleId: String,
    val fields: Map<String, List<String>>,
    val freshData: Boolean,
    val page: String,
    val params: Map<String, List<String>>,
)
