/*
 * Turns a tool call's JSON arguments into a flat map of analytics properties. Common fields are
 * read for every call, and a few tool names add their own fields on top. Free text such as plugin
 * code, readme or markdown is reduced to a size bucket of its length. The private helpers read
 * only JSON primitives, so a key that holds an object or array counts as absent.
 */
package com.quameren.desktop.agentcontrol

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.mcp.IpekAgentHandbook
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull

object AgentToolAnalytics {
    fun buildAnalyticsProperties(
        toolName: String,
        arguments: JsonObject?
    ): Map<String, Any?> {
        // Null arguments give an empty map, without even the key list; an empty object still
        // yields an empty key list string plus any tool-specific defaults.
        if (arguments == null) return emptyMap()

        val props = mutableMapOf<String, Any?>()
        // Only key names are recorded, sorted and comma-joined, so {"b":1,"a":2} gives "a,b"
        // whatever the input order.
        props[AnalyticsKey.ARGUMENT_KEYS.value] = arguments.keys.sorted().joinToString(",")
        getStringArg(arguments, "workflowId")?.takeIf { it.isNotBlank() }?.let {
            props[AnalyticsKey.WORKFLOW_ID.value] = it
        }
        // sourceId wins over pluginId; a blank sourceId is still picked and then dropped here, so
        // pluginId is not used in that case.
        getFirstStringArg(arguments, "sourceId", "pluginId")?.takeIf { it.isNotBlank() }?.let {
            props[AnalyticsKey.WORKER_PLUGIN_ID.value] = it
        }
        getStringArg(arguments, "workerTypeId")?.takeIf { it.isNotBlank() }?.let {
            props[AnalyticsKey.WORKER_TYPE_ID.value] = it
        }
        getStringArg(arguments, "responseView")?.takeIf { it.isNotBlank() }?.let {
            props[AnalyticsKey.MODE.value] = it
        }
        getBooleanArg(arguments, "dryRun")?.let {
            props[AnalyticsKey.DRY_RUN.value] = it
        }
        getBooleanArg(arguments, "confirmRun")?.let {
            props["confirm_run"] = it
        }
        getBooleanArg(arguments, "confirmBuild")?.let {
            props["confirm_build"] = it
        }
        getBooleanArg(arguments, "confirmInstall")?.let {
            props["confirm_install"] = it
        }
        getBooleanArg(arguments, "confirmDestructive")?.let {
            props["confirm_destructive"] = it
        }
        getBooleanArg(arguments, "deleteDocument")?.let {
            props["delete_document"] = it
        }

        // Only the length reaches the bucket function, so the code text itself is not stored.
        getStringArg(arguments, "pluginCode")?.let {
            props[AnalyticsKey.CODE_CHARS_BUCKET.value] = AnalyticsBuckets.charsBucket(it.length)
        }
        getStringArg(arguments, "buildGradleCode")?.let {
            props[AnalyticsKey.BUILD_GRADLE_CHARS_BUCKET.value] = AnalyticsBuckets.charsBucket(it.length)
        }
        getStringArg(arguments, "readme")?.let {
            props["readme_chars_bucket"] = AnalyticsBuckets.charsBucket(it.length)
        }
        if (toolName == "test_worker") {
            // True whenever the key exists, including an explicit JSON null.
            props["has_inputs"] = arguments["inputs"] != null
            props["has_fixture"] = !getStringArg(arguments, "fixture").isNullOrBlank()
            props["save_fixture"] = !getStringArg(arguments, "saveFixtureAs").isNullOrBlank()
            // Zero when assertions is missing or is not an array.
            props["assertion_count"] = (arguments["assertions"] as? JsonArray)?.size ?: 0
            getBooleanArg(arguments, "confirmTest")?.let {
                props["confirm_test"] = it
            }
        }

        if (toolName == "get_ipek_guide") {
            val topic = getStringArg(arguments, "topic")?.trim()?.lowercase()
            // A missing or non-string topic maps to "start", a trimmed, lowercased known topic ID
            // is kept, and any other value becomes "other", so free text is not recorded.
            props["guide_topic"] = when {
                topic != null && topic in IpekAgentHandbook.TopicIds -> topic
                topic == null -> "start"
                else -> "other"
            }
            props["has_query"] = !getStringArg(arguments, "query").isNullOrBlank()
        }

        if (toolName == "patch_project_document") {
            getStringArg(arguments, "markdown")?.let {
                props["project_document_chars_bucket"] = AnalyticsBuckets.charsBucket(it.length)
            }
        }

        if (toolName == "apply_workflow_patch") {
            val operations = (arguments["operations"] as? JsonArray)
                ?.toList()
                .orEmpty()
            val operationObjects = operations.mapNotNull { it as? JsonObject }
            val operationTypes = operationObjects.mapNotNull { op ->
                getStringArg(op, "op")?.takeIf { it.isNotBlank() }
            }
            // Counts every object in the list, even those without an op. Example:
            // [{op:add_worker},{op:add_worker},{op:remove_worker},"x"] gives count 3, types
            // "add_worker,remove_worker", destructive true, worker count 2, connection count 0.
            props[AnalyticsKey.PATCH_OPERATION_COUNT.value] = operationObjects.size
            props[AnalyticsKey.PATCH_OPERATION_TYPES.value] = operationTypes.distinct().sorted().joinToString(",")
            props[AnalyticsKey.DESTRUCTIVE.value] = operationTypes.any { it.isDestructiveOperation() }
            props[AnalyticsKey.WORKER_COUNT.value] = operationTypes.count {
                it == "add_worker" || it == "add_worker_to_workflow"
            }
            props[AnalyticsKey.CONNECTION_COUNT.value] = operationTypes.count { it == "connect_workers" }
        }

        return props
    }

    /**
     * Only these three operation types set the destructive flag.
     */
    private fun String.isDestructiveOperation(): Boolean =
        this == "remove_worker" ||
            this == "disconnect_workers" ||
            this == "clear_input_binding"

    /**
     * contentOrNull yields the text of strings, numbers and booleans alike, and null for JSON
     * null.
     */
    private fun getStringArg(arguments: JsonObject, key: String): String? =
        (arguments[key] as? JsonPrimitive)?.contentOrNull

    private fun getBooleanArg(arguments: JsonObject, key: String): Boolean? =
        (arguments[key] as? JsonPrimitive)?.booleanOrNull

    // Returns the string value of the first key that is present as a primitive.
    private fun getFirstStringArg(arguments: JsonObject, vararg keys: String): String? =
        keys.firstNotNullOfOrNull { getStringArg(arguments, it) }
}
