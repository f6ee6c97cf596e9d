/*
 * Builds a JSON view of a Workflow for MCP clients by serializing it with kotlinx and then
 * rewriting worker configs and route controls. encode pairs each serialized worker and control
 * with its model object by list index. Worker parameters are sanitized using the schema fields
 * found in the registry, and route literals and project-path sources are masked. encodeInspection
 * runs encode first and then shrinks the result further, so every inspection view is also
 * sanitized. One SecretRedactor instance is shared by all calls.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.assistant.SecretRedactor
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.workerplugins.schema.ParamField
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.security.MessageDigest

/**
 * Produces an MCP-safe view of a workflow by masking declared secrets and redacting recognized secret patterns.
 */
class IpekMcpSafeWorkflowProjection(
    private val workerTypeRegistry: WorkerTypeRegistry,
    private val json: Json = Json {
        ignoreUnknownKeys = true
        prettyPrint = false
    },
) {
    private val redactor = SecretRedactor()

    private companion object {
        // Hashes the UTF-8 bytes and writes each byte as two lowercase hex digits, giving 64
        // characters. Callers can compare values by fingerprint without seeing them.
        fun String.sha256(): String = MessageDigest.getInstance("SHA-256")
            .digest(toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }

        // Used with containsMatchIn, so it matches anywhere in a name and ignores case. For
        // example "openaiApiKey", "api-key", "refreshToken" and "maxTokens" all match.
        val CredentialName = Regex("(?i)(api[_-]?key|token|secret|password|credential)")
        // Counted in UTF-16 chars: an 801-char string is replaced by an omitted marker, while an
        // 800-char string is kept.
        const val MaxInspectionStringChars = 800
        // Only this many leading chars of a route literal are kept, and the redactor runs on them;
        // "truncated" reports whether the full string was longer.
        const val MaxRouteLiteralPreviewChars = 256
    }

    fun encode(workflow: Workflow): JsonElement {
        val base = json.encodeToJsonElement(Workflow.serializer(), workflow).jsonObject
        // A missing "workers" key yields an empty list, so the result then carries "workers": []
        // rather than no key. The index links each JSON element back to workflow.workers.
        val workers = base["workers"]
            ?.jsonArray
            ?.orEmpty()
            ?.mapIndexed { index, element ->
                sanitizeWorker(
                    worker = workflow.workers[index],
                    serializedWorker = element.jsonObject,
                )
            }
            .orEmpty()
        val controls = base["controls"]
            ?.jsonArray
            ?.orEmpty()
            ?.mapIndexed { index, element ->
                sanitizeControl(
                    control = workflow.controls[index],
                    serializedControl = element.jsonObject,
                )
            }
            .orEmpty()
        // Map plus lets later pairs win, so the sanitized arrays replace the originals while every
        // other top-level key passes through unchanged.
        return JsonObject(
            base + mapOf(
                "workers" to JsonArray(workers),
                "controls" to JsonArray(controls),
            ),
        )
    }

    fun encodeInspection(workflow: Workflow): JsonElement {
        val safeWorkflow = encode(workflow).jsonObject
        val compactWorkers = safeWorkflow["workers"]
            ?.jsonArray
            ?.orEmpty()
            ?.map { workerElement ->
                val worker = workerElement.jsonObject
                val compactConfig = (worker["config"] as? JsonObject)
                    ?.let(::compactInspectionConfig)
                // Snapshots are dropped entirely here, whether or not a compact config was built.
                val withoutConfigSnapshots = worker - "configSnapshots"
                JsonObject(
                    if (compactConfig == null) withoutConfigSnapshots
                    else withoutConfigSnapshots + ("config" to compactConfig),
                )
            }
            .orEmpty()
        // Applied left to right: the three canvas keys are removed, then "workers" is overwritten
        // with the compacted array.
        return JsonObject(
            safeWorkflow - "canvasItems" - "canvasZoom" - "canvasCameraCenter" +
                ("workers" to JsonArray(compactWorkers)),
        )
    }

    private fun sanitizeWorker(worker: WorkerInstance, serializedWorker: JsonObject): JsonObject {
        // An unknown worker type gives an empty field list, so every parameter falls back to the
        // credential-name check.
        val workerType = workerTypeRegistry.find(worker.workerTypeId)
        val fields = workerType?.schema?.paramFields.orEmpty()
        val sanitizedConfig = (serializedWorker["config"] as? JsonObject)
            ?.let { config -> sanitizeConfig(config, fields) }
        // Each snapshot gets the same schema-driven pass as the live config; a non-object snapshot
        // goes to sanitizeUnknown, which returns primitives unchanged.
        val sanitizedSnapshots = (serializedWorker["configSnapshots"] as? JsonObject)
            ?.mapValues { (_, snapshot) ->
                (snapshot as? JsonObject)?.let { sanitizeConfig(it, fields) } ?: sanitizeUnknown(snapshot)
            }
        // Only keys that were present are overridden, so a worker without "config" does not gain
        // one.
        val overrides = buildMap<String, JsonElement> {
            if (sanitizedConfig != null) put("config", sanitizedConfig)
            if (sanitizedSnapshots != null) put("configSnapshots", JsonObject(sanitizedSnapshots))
        }
        return JsonObject(serializedWorker + overrides)
    }

    private fun sanitizeControl(control: WorkflowControl, serializedControl: JsonObject): JsonObject {
        return when (control) {
            is WorkflowControl.Join -> serializedControl
            is WorkflowControl.Route -> {
                // A project path is replaced wholesale by a marker that keeps only the kind's enum
                // name. Other sources reuse their serialized JSON, or JsonNull if that key is
                // absent.
                val source = when (val originalSource = control.decisionSource) {
                    is RouteDecisionSource.ProjectPath -> buildJsonObject {
                        put("type", "projectPath")
                        put("kind", originalSource.kind.name)
                        put("provenance", "project")
                        put("pathRedacted", true)
                    }
                    is RouteDecisionSource.WorkerOutput,
                    is RouteDecisionSource.PinnedArtifact,
                    -> serializedControl["decisionSource"] ?: JsonNull
                }
                val paths = serializedControl["paths"]
                    ?.jsonArray
                    ?.orEmpty()
                    ?.map { pathElement ->
                        val path = pathElement.jsonObject
                        val predicate = path["predicate"] as? JsonObject
                        val clauses = predicate?.get("clauses") as? JsonArray
                        // A path without a predicate object or a clauses array is passed through
                        // untouched.
                        if (predicate == null || clauses == null) {
                            path
                        } else {
                            val sanitizedClauses = clauses.map { clauseElement ->
                                val clause = clauseElement.jsonObject
                                // A clause whose "expected" is missing or is not an object is kept
                                // as it is.
                                val expected = clause["expected"] as? JsonObject
                                    ?: return@map clause
                                JsonObject(clause + ("expected" to sanitizeLiteral(expected)))
                            }
                            JsonObject(
                                path +
                                    ("predicate" to JsonObject(
                                        predicate + ("clauses" to JsonArray(sanitizedClauses)),
                                    )),
                            )
                        }
                    }
                    .orEmpty()
                JsonObject(
                    serializedControl +
                        ("decisionSource" to source) +
                        ("paths" to JsonArray(paths)),
                )
            }
        }
    }

    private fun sanitizeLiteral(expected: JsonObject): JsonObject {
        // The first key present in this order decides: an object holding both "value" and
        // "canonical" has only "value" rewritten. Numbers and booleans are returned unchanged.
        val valueKey = listOf("value", "canonical", "isoDate", "iso8601").firstOrNull(expected::containsKey)
            ?: return expected
        val value = expected[valueKey] as? JsonPrimitive ?: return expected
        if (!value.isString) return expected
        val content = value.content
        // The text is cut before it is redacted, but lengthBytes and sha256 use the full string.
        // For example, "é" is 1 char but 2 bytes.
        val preview = redactor.redact(content.take(MaxRouteLiteralPreviewChars))
        return JsonObject(
            expected + mapOf(
                valueKey to JsonPrimitive(preview),
                "lengthBytes" to JsonPrimitive(content.toByteArray(Charsets.UTF_8).size),
                "sha256" to JsonPrimitive(content.sha256()),
                "truncated" to JsonPrimitive(content.length > MaxRouteLiteralPreviewChars),
            ),
        )
    }

    private fun sanitizeConfig(config: JsonObject, fields: List<ParamField>): JsonObject {
        // Only the "parameters" object is rewritten; the other config keys pass through as
        // serialized.
        val parameters = config["parameters"] as? JsonObject ?: return config
        return JsonObject(
            config + ("parameters" to sanitizeParameters(parameters, fields)),
        )
    }

    private fun sanitizeParameters(parameters: JsonObject, fields: List<ParamField>): JsonObject {
        // If two fields share a propertyName, associateBy keeps the last one.
        val fieldsByName = fields.associateBy { it.propertyName }
        return JsonObject(
            parameters.mapValues { (name, value) ->
                when (val field = fieldsByName[name]) {
                    is ParamField.String -> {
                        if (field.password) secretPresence(value)
                        else sanitizeNamedValue(name, value)
                    }
                    is ParamField.List -> sanitizeList(value, field.itemFields)
                    else -> sanitizeNamedValue(name, value)
                }
            },
        )
    }

    // Only parameter values are compacted; the rest of the config is left alone.
    private fun compactInspectionConfig(config: JsonObject): JsonObject {
        val parameters = config["parameters"] as? JsonObject ?: return config
        return JsonObject(
            config + ("parameters" to JsonObject(
                parameters.mapValues { (_, value) -> compactLongValue(value) },
            )),
        )
    }

    private fun compactLongValue(value: JsonElement): JsonElement {
        return when (value) {
            is JsonPrimitive -> {
                // A 1000-char string becomes {omitted: true, lengthChars: 1000, sha256, readWith}.
                // Arrays and objects are walked recursively, so long nested strings are replaced
                // too.
                if (value.isString && value.content.length > MaxInspectionStringChars) {
                    buildJsonObject {
                        put("omitted", true)
                        put("lengthChars", value.content.length)
                        put("sha256", value.content.sha256())
                        put("readWith", "get_workflow_design responseView=full")
                    }
                } else value
            }
            is JsonArray -> JsonArray(value.map(::compactLongValue))
            is JsonObject -> JsonObject(value.mapValues { (_, nested) -> compactLongValue(nested) })
            JsonNull -> JsonNull
        }
    }

    private fun sanitizeList(value: JsonElement, itemFields: List<ParamField>): JsonElement {
        // A list field holding a non-array value is treated as unknown data.
        if (value !is JsonArray) return sanitizeUnknown(value)
        return JsonArray(
            value.map { item ->
                val itemObject = item as? JsonObject ?: return@map sanitizeUnknown(item)
                sanitizeParameters(itemObject, itemFields)
            },
        )
    }

    private fun sanitizeNamedValue(name: String, value: JsonElement): JsonElement {
        // For example "apiKey": "abc" becomes {"redacted": true, "configured": true}.
        if (CredentialName.containsMatchIn(name)) return secretPresence(value)
        return sanitizeUnknown(value)
    }

    // Objects are rechecked key by key with no schema, so only credential-like names are masked.
    // String values under other names are returned without passing through the redactor.
    private fun sanitizeUnknown(value: JsonElement): JsonElement {
        return when (value) {
            is JsonObject -> sanitizeParameters(value, emptyList())
            is JsonArray -> JsonArray(value.map(::sanitizeUnknown))
            else -> value
        }
    }

    // The original value is dropped; only whether something was set survives.
    private fun secretPresence(value: JsonElement) = buildJsonObject {
        put("redacted", true)
        put("configured", value.isConfigured())
    }

    // Null and blank strings count as unset, and so do empty arrays and objects. Numbers and
    // booleans, even 0 or false, count as set.
    private fun JsonElement.isConfigured(): Boolean {
        return when (this) {
            JsonNull -> false
            is JsonPrimitive -> if (isString) content.isNotBlank() else true
            is JsonArray -> isNotEmpty()
            is JsonObject -> isNotEmpty()
        }
    }
}
