/*
 * Serializable record holding an id, title, state string, optional message and list of missing
 * grants.
 */
package com.quameren.desktop.domain.projectpackage

import kotlinx.serialization.Serializable

@Serializable
data class ChecklistDashboard(
    val id: String,
    val title: String,
    val state: String,
    val message: String? = null,
    val missingGrants: List<String> = emptyList(),
)
