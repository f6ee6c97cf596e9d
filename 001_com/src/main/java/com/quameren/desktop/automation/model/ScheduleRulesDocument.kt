/*
 * Holds a serializable list of schedule rules with a schema version, which defaults to the current
 * version when not supplied.
 */
package com.quameren.desktop.automation.model

import kotlinx.serialization.Serializable

@Serializable
data class ScheduleRulesDocument(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val rules: List<ScheduleRule>,
) {
    companion object {
        const val CURRENT_SCHEMA_VERSION: Int = 1
        const val MAX_RULES: Int = 32
    }
}
