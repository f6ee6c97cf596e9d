/*
 * Serializable string-to-string value map, which defaults to empty when absent.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class DashboardProjectSettings(
    val values: Map<String, String> = emptyMap(),
)
