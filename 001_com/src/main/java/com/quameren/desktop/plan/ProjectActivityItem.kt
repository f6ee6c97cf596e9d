/*
 * Serializable activity entry for one project item, with deletion state and a document link
 * derived from its fields.
 */
package com.quameren.desktop.plan

import kotlinx.serialization.Serializable

@Serializable
data class ProjectActivityItem(
    val kind: String,
    val itemId: String,
    val title: String,
    val action: String,
    val firstChangedAt: Long,
    val lastChangedAt: Long,
    val version: Long,
) {
    /**
     * Matches only the exact lowercase action "deleted"; any other spelling counts as not deleted.
     */
    val isDeleted: Boolean
        get() = action == "deleted"

    val link: ProjectDocumentLink?
        get() = when (kind) {
            "dashboard", "worker", "workflow", "recording" ->
                ProjectDocumentLink.parse("ipek://$kind/$itemId")

            else -> null
        }
}
