/*
 * Wraps a named workflow schedule definition with a format version and converts it to and from
 * pretty-printed JSON through one shared Json instance.
 */
package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.automation.model.JsonConfig
import com.quameren.desktop.automation.model.WorkflowScheduleDefinition
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * A named [WorkflowScheduleDefinition] wrapped with an explicit format version
 * for export and import as JSON.
 */
@Serializable
data class PortableAutomation(
    val formatVersion: Int = CURRENT_FORMAT_VERSION,
    val name: String,
    val definition: WorkflowScheduleDefinition,
    val unattendedFanOutPolicyJson: String? = null,
) {
    companion object {
        const val CURRENT_FORMAT_VERSION = 1

        /**
         * Inherits the JsonConfig.json settings; ignoring unknown keys lets decode accept fields
         * this class lacks.
         */
        val json = Json(JsonConfig.json) {
            ignoreUnknownKeys = true
            prettyPrint = true
        }

        fun encode(automation: PortableAutomation): String =
            json.encodeToString(serializer(), automation)

        /**
         * Throws when the text is malformed or lacks name or definition.
         */
        fun decode(text: String): PortableAutomation =
            json.decodeFromString(serializer(), text)
    }
}
