/*
 * Pairs a dashboard action id with its form body, kept as an encoded string.
 */
package com.quameren.desktop.dashboard

data class DashboardActionRouteRequest(
    val actionId: String,
    val encodedFormBody: String
)
