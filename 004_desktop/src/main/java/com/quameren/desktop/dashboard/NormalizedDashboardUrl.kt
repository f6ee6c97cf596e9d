/*
 * Pairs a dashboard URI with the host used for approval and the provider category.
 */
package com.quameren.desktop.dashboard

import java.net.URI

data class NormalizedDashboardUrl(
    val uri: URI,
    val approvalHost: String,
    val providerCategory: String,
)
