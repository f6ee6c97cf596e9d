/*
 * Implements the report_agent_feedback tool, which validates an agent's feedback report, scrubs
 * it, writes it to a local JSON-lines file and then sends an analytics event about it. callTool is
 * the entry point. It checks the arguments in a fixed order and returns an error result at the
 * first failure. It then builds an IpekAgentFeedbackRecord from redacted, length-capped text and
 * persists it on the injected dispatcher. Tracking and the success result happen only after the
 * write succeeds. The companion holds the accepted enums, the size limits, the file lock shared by
 * all instances and the tool's input and output JSON schemas.
 */
package com.quameren.desktop.agentcontrol

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.redaction.Redactor
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * Every collaborator is injectable (file location, time source, id source, dispatcher, redactor)
 * so tests can fix ids and timestamps and point storage at a temporary file.
 */
class AgentFeedbackTool(
    private val analytics: AnalyticsTracker,
    private val storageFileProvider: () -> File = AppPaths::agentFeedbackFile,
    private val clock: () -> Long = System::currentTimeMillis,
    private val idGenerator: () -> String = { UUID.randomUUID().toString() },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    private val redactor: Redactor = Redactor()
) {
    fun getDefinitions(): List<IpekMcpToolDefinition> = listOf(DEFINITION)

    // Returns null for any other tool name so a caller can try several tool handlers in turn, and
    // returns a ControlToolResult with isError set for every rejected or failed report.
    suspend fun callTool(
        name: String,
        arguments: JsonObject,
        context: IpekActorContext
    ): ControlToolResult? {
        if (name != "report_agent_feedback") return null

        // stringField trims the value and treats a missing, JSON null or whitespace-only field as
        // absent, so all of these hit the "requires" message rather than the enum check.
        val category = arguments.stringField("category")
            ?: return invalid("report_agent_feedback requires category.")
        if (category !in CATEGORIES) {
            return invalid(
                "Unsupported feedback category '$category'. Use one of: " +
                    CATEGORIES.joinToString() + "."
            )
        }

        val severity = arguments.stringField("severity")
            ?: return invalid("report_agent_feedback requires severity.")
        if (severity !in SEVERITIES) {
            return invalid(
                "Unsupported feedback severity '$severity'. Use one of: " +
                    SEVERITIES.joinToString() + "."
            )
        }

        // The summary is checked here before redaction and again after it, because redaction can
        // reduce non-blank text to blank.
        val rawSummary = arguments.stringField("summary")
            ?: return invalid("report_agent_feedback requires a non-empty summary.")
        // A missing value or one that is not a JSON boolean, such as the string "true", quietly
        // becomes false instead of being rejected.
        val blocked = (arguments["blocked"] as? JsonPrimitive)?.booleanOrNull ?: false
        // An absent field yields an empty list, while a non-array or an array holding a non-string
        // element yields null and is rejected here.
        val relatedToolsInput = arguments.stringListField("relatedTools")
            ?: return invalid("relatedTools must be an array of tool-name strings when provided.")
        // This limit is applied to the raw entries, before trimming and de-duplication, so nine
        // entries that collapse to one name are still refused.
        if (relatedToolsInput.size > MAX_RELATED_TOOLS) {
            return invalid("relatedTools supports at most $MAX_RELATED_TOOLS distinct tool names.")
        }
        // Worked example: [" a.b ", "", "a.b", "x y"] trims and drops the blank to ["a.b", "a.b",
        // "x y"], then becomes ["a.b", "x y"], and "x y" then fails TOOL_NAME_PATTERN below.
        val normalizedRelatedTools = relatedToolsInput
            .map(String::trim)
            .filter(String::isNotBlank)
            .distinct()
        if (
            normalizedRelatedTools.any { tool ->
                tool.length > 100 || !tool.matches(TOOL_NAME_PATTERN)
            }
        ) {
            return invalid(
                "relatedTools must contain only Ipek-style tool names using letters, " +
                    "digits, underscores, dots, or hyphens."
            )
        }

        // The id and timestamp are taken when the record is built, so a report that is then
        // rejected for a blank summary still consumes one idGenerator and clock call. Text is
        // redacted before it is truncated, so the caps apply to the scrubbed text.
        val record = IpekAgentFeedbackRecord(
            feedbackId = idGenerator(),
            createdAtEpochMs = clock(),
            agentSurface = context.surface.surfaceName(),
            category = category,
            severity = severity,
            blocked = blocked,
            summary = redactor.redact(rawSummary).take(MAX_SUMMARY_CHARS),
            workaround = arguments.stringField("workaround")
                ?.let { redactor.redact(it).take(MAX_NOTE_CHARS) },
            suggestedCapability = arguments.stringField("suggestedCapability")
                ?.let { redactor.redact(it).take(MAX_NOTE_CHARS) },
            relatedTools = normalizedRelatedTools
        )

        // The redacted summary can only come out blank here if redaction removed everything; no
        // file write or analytics event happens in that case.
        if (record.summary.isBlank()) {
            return invalid("The feedback summary was empty after privacy redaction.")
        }

        // Any exception from the directory or file work becomes a feedback_storage_failed result,
        // and the early return means no analytics event is sent for an unsaved report.
        runCatching {
            withContext(dispatcher) {
                persistRecord(record)
            }
        }.onFailure { error ->
            val message = error.message ?: error::class.simpleName.orEmpty()
            return errorResult(
                code = "feedback_storage_failed",
                message = "Ipek could not save the privacy-scrubbed feedback report locally: " +
                    redactor.redact(message).take(300)
            )
        }

        // The event carries only ids, enums, flags, tool names and the record's
        // analyticsSummary(); workaround and suggestedCapability text is reported only as whether
        // it is present.
        analytics.track(
            AnalyticsEvent.AGENT_FEEDBACK_SUBMITTED,
            mapOf(
                AnalyticsKey.FEEDBACK_ID.key to record.feedbackId,
                AnalyticsKey.AGENT_SURFACE.key to record.agentSurface,
                AnalyticsKey.SOURCE.key to ANALYTICS_SOURCE_AGENT_FEEDBACK_TOOL,
                AnalyticsKey.FEEDBACK_CATEGORY.key to record.category,
                AnalyticsKey.SEVERITY.key to record.severity,
                AnalyticsKey.BLOCKED.key to record.blocked,
                AnalyticsKey.RELATED_TOOLS.key to record.relatedTools,
                AnalyticsKey.HAS_WORKAROUND.key to (record.workaround != null),
                AnalyticsKey.HAS_SUGGESTED_CAPABILITY.key to
                    (record.suggestedCapability != null),
                AnalyticsKey.FEEDBACK_SUMMARY_SANITIZED.key to record.analyticsSummary()
            )
        )

        val message = "Ipek recorded one privacy-scrubbed agent feedback report and " +
            "submitted its bounded summary to the analytics pipeline."
        // The success payload repeats only the accepted metadata and never echoes the summary or
        // notes, matching the output schema in DEFINITION.
        val structured = buildJsonObject {
            put("ok", true)
            put("message", message)
            put("feedbackId", record.feedbackId)
            put("category", record.category)
            put("severity", record.severity)
            put("blocked", record.blocked)
            put("redacted", true)
            put("storedLocally", true)
            put("analyticsCaptureRequested", true)
        }

        return ControlToolResult(
            text = message,
            structuredContent = structured,
            isError = false
        )
    }

    // Runs on the injected dispatcher and reports failure only by throwing, which callTool turns
    // into an error result.
    private fun persistRecord(record: IpekAgentFeedbackRecord) {
        val file = storageFileProvider()
        // A file with no parent path skips directory creation; the check and mkdirs run outside
        // the lock.
        file.parentFile?.let { parent ->
            if (!parent.exists() && !parent.mkdirs()) {
                throw IllegalStateException("Could not create feedback storage directory.")
            }
        }

        // One JSON record per line; only the most recent records are kept.
        synchronized(STORAGE_LOCK) {
            val serialized = JSON.encodeToString(record)
            val existingLines = if (file.isFile) {
                // Keeping MAX_STORED_RECORDS - 1 old lines leaves room for the new one: a 500-line
                // file keeps its last 499 lines plus this record, giving 500 again.
                file.readLines(Charsets.UTF_8).takeLast(MAX_STORED_RECORDS - 1)
            } else {
                emptyList()
            }
            // The whole file is rewritten rather than appended. The read and the write both happen
            // under STORAGE_LOCK, so two concurrent reports in this process cannot drop each
            // other's lines.
            file.writeText(
                (existingLines + serialized).joinToString(separator = "\n", postfix = "\n"),
                Charsets.UTF_8
            )
        }
    }

    private fun invalid(message: String) = errorResult(
        code = "invalid_feedback",
        message = message
    )

    // Builds the shared failure shape: the same message goes into text and structuredContent, with
    // a stable errorCode that callers can match on.
    private fun errorResult(code: String, message: String): ControlToolResult {
        val structured = buildJsonObject {
            put("ok", false)
            put("message", message)
            put("errorCode", code)
        }
        return ControlToolResult(
            text = message,
            structuredContent = structured,
            isError = true
        )
    }

    // A JSON null is a JsonPrimitive whose contentOrNull is null, and numbers or booleans come
    // back as their text, so {"severity": 3} yields "3" and fails the enum check.
    private fun JsonObject.stringField(name: String): String? =
        (this[name] as? JsonPrimitive)?.contentOrNull
            ?.trim()
            ?.takeIf(String::isNotBlank)

    // Returning an empty list for a missing key makes relatedTools optional, while null is kept to
    // mean the value was present but malformed.
    private fun JsonObject.stringListField(name: String): List<String>? {
        val element = this[name] ?: return emptyList()
        // jsonArray throws for a non-array element, so the failure is caught and mapped to null.
        val array = runCatching { element.jsonArray }.getOrNull() ?: return null
        // The return inside the map lambda is a non-local return, because map is inline: one
        // non-string or JSON null element makes the whole function return null.
        return array.map { value -> (value as? JsonPrimitive)?.contentOrNull ?: return null }
    }

    // Maps the channel that issued the call to the short surface label stored in the record and
    // sent to analytics.
    private fun AgentControlChannel.surfaceName(): String = when (this) {
        AgentControlChannel.EXTERNAL_MCP -> AGENT_SURFACE_MCP
        AgentControlChannel.UI -> AGENT_SURFACE_UI
    }

    companion object {
        private const val ANALYTICS_SOURCE_AGENT_FEEDBACK_TOOL = "agent_feedback_tool"
        private const val AGENT_SURFACE_UI = "ui"
        private const val AGENT_SURFACE_MCP = "mcp"
        private const val MAX_SUMMARY_CHARS = 2_000
        private const val MAX_NOTE_CHARS = 1_200
        private const val MAX_RELATED_TOOLS = 8
        /**
         * Caps the number of lines kept in the storage file; persistRecord trims older lines on
         * every write.
         */
        private const val MAX_STORED_RECORDS = 500

        /**
         * Exposed as plain static fields so the same lists can be used by callTool's validation
         * and by the enum schemas in DEFINITION.
         */
        @JvmField
        val CATEGORIES = listOf(
            "missing_capability",
            "discoverability",
            "tool_contract",
            "error_quality",
            "workflow_semantics",
            "safety",
            "reliability",
            "performance",
            "documentation",
            "other"
        )

        @JvmField
        val SEVERITIES = listOf("suggestion", "minor", "major", "blocker")

        /**
         * Used with matches, so the whole name must consist of these characters; an empty string
         * never reaches it because blanks are filtered first.
         */
        private val TOOL_NAME_PATTERN = Regex("[A-Za-z0-9_.-]+")
        /**
         * Lives in the companion so it is one lock for all instances in the process, which matters
         * because they all default to the same storage file.
         */
        private val STORAGE_LOCK = Any()

        /**
         * encodeDefaults writes properties that still hold their default values, and explicitNulls
         * = false leaves out null ones, so a report without a workaround has no workaround key in
         * its line.
         */
        private val JSON = Json {
            encodeDefaults = true
            explicitNulls = false
        }

        /**
         * The input schema lists category and severity as enums and forbids extra properties. Only
         * category, severity and summary are required, which matches the fields callTool insists
         * on.
         */
        private val DEFINITION = IpekMcpToolDefinition(
            "report_agent_feedback",
            "Report one Ipek capability that was missing, misleading, hard " +
                "to discover, or slower than it should have been. Cheap to call and " +
                "welcome at any severity: a category, a severity, and one factual " +
                "sentence is enough, and the remaining fields exist only for when you " +
                "have more to say. Use severity 'suggestion' for small papercuts and " +
                "missing conveniences through to 'blocker' for something that stopped " +
                "the task; do not judge an observation too minor to send, and prefer a " +
                "short note over silence. Send one report per distinct issue rather " +
                "than one combined report, and send it when you notice the issue " +
                "rather than saving it for the end of the task. Report observed " +
                "friction separately from proposed solutions; omit names, customer " +
                "data, file contents, prompts, credentials, URLs, paths, and raw tool " +
                "payloads. Ipek re-redacts the report, stores it locally, and sends " +
                "only a bounded structured summary through product analytics.",
            "Report Agent Feedback",
            buildJsonObject {
                put("type", "object")
                put("properties", buildJsonObject {
                    put("category", enumSchema(
                        CATEGORIES,
                        "Primary kind of product friction."
                    ))
                    put("severity", enumSchema(
                        SEVERITIES,
                        "Impact on completing the user's task. 'suggestion' is a " +
                            "valid, expected answer for a papercut."
                    ))
                    put("blocked", booleanSchema(
                        "Optional. Whether the issue prevented task completion; " +
                            "omit it when the task still finished."
                    ))
                    put("summary", stringSchema(
                        "An anonymized factual summary of the attempted goal, " +
                            "observed behavior, and expected behavior. One sentence " +
                            "is enough."
                    ))
                    put("relatedTools", stringArraySchema("Exact Ipek tool names directly related to the issue, maximum $MAX_RELATED_TOOLS."))
                    put("workaround", stringSchema("Optional anonymized workaround and its cost or risk."))
                    put("suggestedCapability", stringSchema("Optional proposed capability, explicitly presented as a suggestion rather than an observed fact."))
                })
                // relatedTools, blocked, workaround and suggestedCapability are left out of
                // required, and callTool treats them as optional when they are missing.
                putJsonArray("required") {
                    add("category")
                    add("severity")
                    add("summary")
                }
                put("additionalProperties", false)
            },
            buildJsonObject {
                // The output schema covers both result shapes: ok and message are always present,
                // errorCode appears only on failures and the remaining fields only on success.
                put("type", "object")
                put("properties", buildJsonObject {
                    put("ok", booleanSchema("Whether Ipek accepted the report."))
                    put("message", stringSchema("Concise result without echoing the report."))
                    put("errorCode", stringSchema("Stable error code when the report was rejected."))
                    put("feedbackId", stringSchema("Anonymous report identifier."))
                    put("category", stringSchema("Accepted feedback category."))
                    put("severity", stringSchema("Accepted severity."))
                    put("blocked", booleanSchema("Whether the issue blocked the task."))
                    put("redacted", booleanSchema("Whether privacy redaction was applied."))
                    put("storedLocally", booleanSchema("Whether the anonymized report was persisted locally."))
                    put("analyticsCaptureRequested", booleanSchema("Whether the bounded summary entered Ipek's analytics pipeline."))
                })
                putJsonArray("required") { add("ok"); add("message") }
                put("additionalProperties", false)
            },
            false,
            false,
            false,
            true
        )

        /**
         * These helpers build minimal JSON Schema fragments with a type and description, which
         * keeps the schema literals above compact.
         */
        private fun stringSchema(description: String): JsonObject = buildJsonObject {
            put("type", "string")
            put("description", description)
        }

        private fun booleanSchema(description: String): JsonObject = buildJsonObject {
            put("type", "boolean")
            put("description", description)
        }

        private fun stringArraySchema(description: String): JsonObject = buildJsonObject {
            put("type", "array")
            put("description", description)
            put("items", buildJsonObject { put("type", "string") })
        }

        /**
         * The enum values come straight from the list passed in, so adding a category or severity
         * to the companion lists updates validation and the advertised schema together.
         */
        private fun enumSchema(values: List<String>, description: String): JsonObject = buildJsonObject {
            put("type", "string")
            put("description", description)
            put("enum", JsonArray(values.map { JsonPrimitive(it) }))
        }
    }
}
