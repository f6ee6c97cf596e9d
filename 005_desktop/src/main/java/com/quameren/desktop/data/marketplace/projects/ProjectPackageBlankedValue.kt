/*
 * Records one value blanked from a project package: optional workflow slug, dashboard id and
 * worker, a key path, a reason code and a label, all serialized through kotlinx.serialization.
 */
package com.quameren.desktop.data.marketplace.projects

import kotlinx.serialization.Serializable

@Serializable
data class ProjectPackageBlankedValue(
    val workflowSlug: String? = null,
    val dashboardId: String? = null,
    val worker: String? = null,
    /** Path from param root. */
    val paramPath: List<String> = emptyList(),
    val reason: String = REASON_USER_CHOICE,
    val label: String = "",
) {
    /**
     * Reason codes stay plain strings, so the reason field accepts any text, not only these
     * constants.
     */
    companion object {
        const val REASON_LOCAL_PATH = "local_path"
        const val REASON_EMAIL = "email"
        const val REASON_URL_HOST = "url_host"
        const val REASON_HANDLE = "handle"
        const val REASON_USER_CHOICE = "user_choice"
        const val REASON_OUTSIDE_FILE = "outside_file"
        const val REASON_PINNED_OUTPUT = "pinned_output"
    }
}
