package com.quameren.desktop.mcp

import com.quameren.desktop.dashboard.DashboardAuthoringDeclaration
import com.quameren.desktop.dashboard.DashboardBuildState
import com.quameren.desktop.dashboard.DashboardQueryMetric
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.DashboardTrustedManifest
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

// Converts dashboard values to JSON elements, builds tool definitions, and builds the JSON schema
// objects that describe dashboard declarations and their settings.
internal class IpekMcpDashboardService {

    /**
     * Only these four types are accepted; any other value fails with an IllegalStateException
     * naming its class.
     */
    private fun json(value: Any): JsonElement = when (value) {
        is DashboardAuthoringDeclaration -> DashboardStore.jsonFormat().encodeToJsonElement(value)
        is DashboardTrustedManifest -> DashboardStore.jsonFormat().encodeToJsonElement(value)
        is DashboardBuildState -> DashboardStore.jsonFormat().encodeToJsonElement(value)
        is DashboardQueryMetric -> buildJsonObject {
            // index and durationMillis are always written. The optional fields below are omitted
            // when null instead of being emitted as JSON null.
            put("index", value.index)
            value.label?.let { put("label", it) }
            put("durationMillis", value.durationMillis)
            value.rowCount?.let { put("rowCount", it) }
            value.truncated?.let { put("truncated", it) }
            value.errorType?.let { put("errorType", it) }
        }
        else -> error("Unsupported dashboard JSON value ${value::class.simpleName}.")
    }

    private companion object {
        /**
         * By default a tool is read-only, non-destructive and idempotent. A write tool must
         * override these flags explicitly. Every tool's output schema is an open object.
         */
        fun tool(
            name: String,
            title: String,
            description: String,
            inputSchema: JsonObject,
            readOnly: Boolean = true,
            destructive: Boolean = false,
            idempotent: Boolean = true,
        ): IpekMcpToolDefinition = IpekMcpToolDefinition(
            name = name,
            title = title,
            description = description,
            inputSchema = inputSchema,
            outputSchema = schema(additionalProperties = true),
            readOnly = readOnly,
            destructive = destructive,
            idempotent = idempotent,
        )

        /**
         * Only entryClass and pages are required at the top level. The nested publication object
         * requires nothing but still rejects unknown keys, and each parameter entry requires
         * propertyName and displayName.
         */
        fun declarationSchema(): JsonObject = schema(
            listOf("entryClass", "pages"),
            dashboardProperties(
                "entryClass" to string("Fully qualified no-argument DashboardView class."),
                "model" to buildJsonObject {
                    put("type", "string")
                    put("enum", JsonArray(listOf(JsonPrimitive("data"))))
                    put("description", "\"data\" for a data dashboard (SDK 1.5: data() + javascript() view; new dashboards). Omit only for an existing page dashboard that draws with render().")
                },
                "pages" to array(string("Page id."), "One to 100 dashboard page ids; the first is the entry page. A data dashboard may not use 'data', 'app' or ids starting with '_'."),
                "dependencies" to array(string("Exact coordinate."), "Allowlisted computation dependencies."),
                "runsWorkflows" to array(string("Workflow id."), "Workflow ids dashboard actions may request."),
                "networkHosts" to array(string("Normalized hostname."), "HTTPS hosts direct dashboard requests may target."),
                "evidenceLinkHosts" to array(string("Normalized hostname."), "HTTPS hosts the read-only evidence-link helper may open."),
                "datastoreWrite" to boolean_("Whether actions may propose revision-bound Project DB writes."),
                "publication" to schema(properties = mapOf(
                    "mode" to string("Publication mode; only 'static' is supported."),
                    "entryPage" to string("Page dashboards only (required there): the declared page published as index.html. A data dashboard publishes every page and enters at the first."),
                    "staticPages" to array(string("Page id."), "Page dashboards only: declared pages published at their default state."),
                    "externalLinkHosts" to array(string("Normalized hostname."), "HTTPS hosts links may open on the published site."),
                    "includeOperationalData" to boolean_("Allow _ipek_* operational helpers (recentRuns, automations) in the publication; default false."),
                    "datasets" to array(string("Dataset id: 1-64 lowercase letters, digits or dashes; not 'index'."), "Page dashboards only: AI-readable datasets publicationData(ctx) must return, at most 20. A data dashboard publishes every dataset data() returns and must leave this empty."),
                )),
                "parameters" to array(schema(
                    listOf("propertyName", "displayName"),
                    mapOf(
                        "propertyName" to string("Public mutable Kotlin property name."),
                        "displayName" to string("Human-facing settings label."),
                        "type" to enum_("string", "int", "float", "boolean", "enum", "list"),
                        "required" to boolean_("Whether a value is required before rendering."),
                        "secret" to boolean_("Store this string in device-local app settings rather than the project folder."),
                        "defaultValue" to string("Non-secret default value."),
                        "options" to array(string("Allowed value."), "Required options for enum parameters."),
                        "description" to string("Human-facing help text."),
                    ),
                ), "Dashboard settings declarations."),
            ),
        )

        /**
         * dashboardId always comes first because linkedMapOf keeps insertion order. A local pair
         * with the same key replaces its value but keeps that first position.
         */
        fun dashboardProperties(vararg local: Pair<String, JsonObject>): Map<String, JsonObject> =
            linkedMapOf(
                "dashboardId" to string(
                    "Stable id from list_dashboards or create_dashboard. Omitted, it means the project's original dashboard (project-dashboard). run-health is built in and has no source.",
                ),
            ).apply { putAll(local) }

        fun schema(
            required: List<String> = emptyList(),
            properties: Map<String, JsonObject> = emptyMap(),
            additionalProperties: Boolean = false,
        ): JsonObject = buildJsonObject {
            put("type", "object")
            put("properties", JsonObject(properties))
            // The required key is left out entirely when no names are given, rather than written
            // as an empty array.
            if (required.isNotEmpty()) put("required", JsonArray(required.map(::JsonPrimitive)))
            // Defaults to false, so an object built here accepts only its listed properties unless
            // the caller opts in. The tool output schema passes true.
            put("additionalProperties", additionalProperties)
        }

        fun string(description: String): JsonObject = typed("string", description)

        fun integer(description: String): JsonObject = typed("integer", description)

        fun boolean_(description: String): JsonObject = typed("boolean", description)

        /**
         * Unlike typed, this carries no description field.
         */
        fun enum_(vararg values: String): JsonObject = buildJsonObject {
            put("type", "string")
            put("enum", JsonArray(values.map(::JsonPrimitive)))
        }

        fun array(items: JsonObject, description: String): JsonObject = buildJsonObject {
            put("type", "array")
            put("items", items)
            put("description", description)
        }

        fun typed(type: String, description: String): JsonObject = buildJsonObject {
            put("type", type)
            put("description", description)
        }
    }
}
