/*
 * Pairs a dashboard id and source with its authoring JSON; settings JSON may be null.
 */
package com.quameren.desktop.data.marketplace.projects

data class DraftDashboard(
    val id: String,
    val source: String,
    val authoringJson: String,
    val settingsJson: String?,
)
