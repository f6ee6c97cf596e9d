/*
 * Pairs a stored memory value with an update time that may be null.
 */
package com.quameren.desktop.assistant

data class ProjectMemoryEntry(
    val value: String,
    val updatedAt: Long?,
)
