/*
 * Holds a dashboard's title, pages, identity, asset flags, link hosts, mode and action permission.
 * Notices default to empty and settings to unavailable.
 */
package com.quameren.desktop.dashboard

data class DashboardDataDescriptor(
    val title: String,
    val pages: List<String>,
    val identity: String,
    val hasAuthoredCss: Boolean,
    val hasScript: Boolean,
    val externalLinkHosts: List<String>,
    val mode: String,
    val canAct: Boolean,
    val notices: List<DashboardShellNotice> = emptyList(),
    val settingsAvailable: Boolean = false
)
