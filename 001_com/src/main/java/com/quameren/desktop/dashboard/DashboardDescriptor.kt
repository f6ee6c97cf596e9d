/*
 * Serializable dashboard metadata; an omitted updatedAt takes the createdAt value.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class DashboardDescriptor(
    val id: String,
    val title: String,
    val createdAt: Long,
    val updatedAt: Long = createdAt,
    val lifecycleRevision: Long = 0,
    val hidden: Boolean = false,
) {
    /**
     * Getter without a backing field, so serialization skips it; true only for the id
     * "run-health".
     */
    val isBuiltIn: Boolean
        get() = id == "run-health"
}
