/*
 * Serializable record requiring base and runtime; authored and view default to null.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class DashboardPublicationAppFiles(
    val base: String,
    val authored: String? = null,
    val runtime: String,
    val view: String? = null,
)
