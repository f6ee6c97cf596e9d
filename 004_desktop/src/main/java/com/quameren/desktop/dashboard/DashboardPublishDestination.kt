/*
 * Serializable publish destination whose fields are read trimmed; requireField throws
 * DashboardPublishException naming the provider label when a value is blank.
 */
package com.quameren.desktop.dashboard

import kotlinx.serialization.Serializable

@Serializable
data class DashboardPublishDestination(
    val provider: PublishTarget,
    val fields: Map<String, String> = emptyMap(),
    val stableUrl: String? = null,
    val requireRestrictedAccess: Boolean = false,
) {
    /**
     * Missing keys and whitespace-only values both come back empty.
     */
    fun field(key: String): String = fields[key]?.trim().orEmpty()

    fun requireField(
        key: String,
        message: String,
    ): String {
        val value = field(key)
        if (value.isEmpty()) {
            throw DashboardPublishException("$message is required for ${provider.label}.")
        }
        return value
    }
}
