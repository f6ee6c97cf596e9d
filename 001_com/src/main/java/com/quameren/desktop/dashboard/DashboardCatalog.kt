/*
 * Serializable list of dashboard descriptors plus a flag, both defaulting when absent.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
internal data class DashboardCatalog(
    val dashboards: List<DashboardDescriptor> = emptyList(),
    val runHealthHidden: Boolean = false,
)
