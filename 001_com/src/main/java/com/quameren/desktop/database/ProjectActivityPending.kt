/*
 * Immutable value for an item's pending action and title, its first and last change times, and a
 * version.
 */
package com.quameren.desktop.database

data class ProjectActivityPending(
    val kind: String,
    val itemId: String,
    val title: String,
    val action: String,
    val firstChangedAt: Long,
    val lastChangedAt: Long,
    val version: Long,
)
