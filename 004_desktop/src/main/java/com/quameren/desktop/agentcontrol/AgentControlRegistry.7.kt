package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpAgentGuide
import com.quameren.desktop.mcp.IpekMcpAuthoringResult
import com.quameren.desktop.mcp.IpekMcpAuthoringToolCallResult
import com.quameren.desktop.mcp.IpekMcpContextResult
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpDatastoreToolCallResult
import com.quameren.desktop.mcp.IpekMcpMarketplaceToolCallResult
import com.quameren.desktop.mcp.IpekMcpPermissionDecision
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import com.quameren.desktop.mcp.IpekMcpProjectToolCallResult
import com.quameren.desktop.mcp.IpekMcpRunDebugResult
import com.quameren.desktop.mcp.IpekMcpRunDebugToolCallResult
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import com.quameren.desktop.mcp.IpekMcpWorkerSourceResult
import com.quameren.desktop.mcp.IpekMcpWorkerSourceToolCallResult
import com.quameren.desktop.mcp.IpekMcpWorkflowAuthoringService
import com.quameren.desktop.mcp.mcpId
import com.quameren.desktop.mcp.settingsLabel
import com.quameren.desktop.mcp.toQuotedHumanList

import java.util.Locale

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AgentControlRegistry(
    private val contextService: IpekMcpContextService,
    private val projectDatastoreService: IpekMcpProjectDatastoreService? = null,
    private val workflowAuthoringService: IpekMcpWorkflowAuthoringService? = null,
) {
    // Wraps the value in double quotes when it is empty or contains whitespace.
    private fun String.quotedIfNeeded(): String {
        // Double quotes become single quotes first, so the added wrapping quotes are never nested.
        // For example, a"b c becomes "a'b c" and an empty string becomes "".
        val sanitized = replace("\"", "'")
        return if (sanitized.any { it.isWhitespace() } || sanitized.isEmpty()) "\"$sanitized\"" else sanitized
    }

    // Flattens line breaks, masks sensitive values and caps the length for log output.
    private fun String.sanitizedForLog(maxLength: Int = 320): String {
        // Line breaks and tabs are flattened before redaction, so patterns see a single line.
        // Truncation runs last, so matching uses the full text. A 400-character input comes out as
        // 320 characters plus "...(truncated)".
        var sanitized = Regex("[\\r\\n\\t]+").replace(this, " ").trim()
        redactionPatterns.forEach { pattern ->
            sanitized = pattern.replace(sanitized, "[redacted]")
        }
        return if (sanitized.length > maxLength) sanitized.take(maxLength) + "...(truncated)" else sanitized
    }

    private fun ToolCallContext.surfaceLabel(): String = surfaceId()

    /**
     * This when has no else branch, so every channel needs its own entry here.
     */
    private fun ToolCallContext.surfaceId(): String = when (surface) {
        AgentControlChannel.EXTERNAL_MCP -> "mcp"
        AgentControlChannel.UI -> "ui"
    }

    /**
     * A blank query returns 1 for every tool, so all tools tie instead of scoring 0. Otherwise 0
     * means nothing matched. Only searchText is lowercased; the checks on tool.name compare the
     * raw name. For query "run" with one term "run" and tool "run_workflow", the score is 40 + 20
     * + 8 + 3 = 71.
     */
    private fun toolSearchScore(tool: IpekMcpToolDefinition, query: String, queryTerms: List<String>): Int {
        if (query.isBlank()) {
            return 1
        }
        val title = tool.title ?: IpekMcpAgentGuide.titleFor(tool.name)
        val searchText = buildString {
            append(tool.name).append(' ').append(title).append(' ').append(tool.description).append(' ')
            append(toolCategories(tool).joinToString(" ")).append(' ')
            append(tool.inputSchema)
        }.lowercase(Locale.ROOT)
        var score = 0
        // An exact name match also passes the two contains checks below, so it scores at least 100
        // + 40 + 20 = 160.
        if (tool.name == query) {
            score += 100
        }
        if (tool.name.contains(query)) {
            score += 40
        }
        if (searchText.contains(query)) {
            score += 20
        }
        queryTerms.forEach { term ->
            if (tool.name.contains(term)) {
                score += 8
            }
            if (searchText.contains(term)) {
                score += 3
            }
        }
        return score
    }

    private fun toolCategories(tool: IpekMcpToolDefinition): Set<String> = buildSet {
        val category = IpekMcpAgentGuide.categoryFor(tool.name)
        add(category)
        // Routing and automation tools are also tagged workflow, and apply_workflow_patch is also
        // tagged routing. Because this is a set, a repeated category appears once.
        if (category == "routing" || category == "automation") {
            add("workflow")
        }
        if (tool.name == "apply_workflow_patch") {
            add("routing")
        }
    }

    private fun permissionDeniedResult(
        toolName: String,
        decision: IpekMcpPermissionDecision,
        context: ToolCallContext,
    ): ControlToolResult {
        // Both lists follow the order of decision.requiredPermissions. requiredPermissions carries
        // MCP ids and requiredPermissionLabels carries the settings wording.
        val requiredPermissionLabels = decision.requiredPermissions.map { permission ->
            permission.mcpId()
        }
        val requiredPermissionSettingsLabels = decision.requiredPermissions.map { permission ->
            permission.settingsLabel()
        }
        val settingsPath = "Settings › AI connection › What your AI may do"
        val safeMessage = buildString {
            append(decision.message)
            // The settings hint is appended only when at least one permission is named. The same
            // text is used for both text and message.
            if (requiredPermissionSettingsLabels.isNotEmpty()) {
                append(" Enable ")
                append(requiredPermissionSettingsLabels.toQuotedHumanList())
                append(" in Ipek $settingsPath, then retry.")
            }
        }
        return ControlToolResult(
            text = safeMessage,
            structuredContent = buildJsonObject {
                put("ok", false)
                put("toolName", toolName)
                put("errorCode", decision.errorCode)
                put("message", safeMessage)
                put("settingsPath", settingsPath)
                put("requiredPermissions", buildJsonArray {
                    requiredPermissionLabels.forEach { add(JsonPrimitive(it)) }
                })
                put("requiredPermissionLabels", buildJsonArray {
                    requiredPermissionSettingsLabels.forEach { add(JsonPrimitive(it)) }
                })
            },
            isError = true,
        )
    }

    /**
     * Unlike the other converters, this does not go through renderToolResult. A failure in asText
     * or in encoding reaches the caller instead of producing a compacted result.
     */
    private fun contextToolResult(result: IpekMcpContextResult): ControlToolResult =
        ControlToolResult(
            text = result.asText(),
            structuredContent = json.encodeToJsonElement(
                serializer = IpekMcpContextResult.serializer(),
                value = result,
            ),
            isError = !result.ok,
        )

    private fun datastoreToolResult(result: IpekMcpDatastoreToolCallResult): ControlToolResult =
        renderToolResult(
            text = { result.displayText() },
            structuredContent = { result.structuredJson() },
            errorStructuredContent = { error -> result.fallbackStructuredContent(error) },
            isError = result.isError,
        )

    private fun projectToolResult(result: IpekMcpProjectToolCallResult): ControlToolResult =
        renderToolResult(
            text = { result.displayText() },
            structuredContent = { result.structuredJson() },
            errorStructuredContent = { error -> result.fallbackStructuredContent(error) },
            isError = result.isError,
        )

    private fun marketplaceToolResult(result: IpekMcpMarketplaceToolCallResult): ControlToolResult =
        renderToolResult(
            text = { result.displayText() },
            structuredContent = { result.structuredJson() },
            errorStructuredContent = { error -> result.fallbackStructuredContent(error) },
            isError = result.isError,
        )

    private fun authoringToolResult(result: IpekMcpAuthoringToolCallResult): ControlToolResult =
        renderToolResult(
            text = { result.displayText() },
            structuredContent = { result.structuredJson() },
            errorStructuredContent = { error -> result.fallbackStructuredContent(error) },
            isError = result.isError,
        )

    private fun workerSourceToolResult(result: IpekMcpWorkerSourceToolCallResult): ControlToolResult =
        renderToolResult(
            text = { result.displayText() },
            structuredContent = { result.structuredJson() },
            errorStructuredContent = { error -> result.fallbackStructuredContent(error) },
            isError = result.isError,
        )

    private fun runDebugToolResult(result: IpekMcpRunDebugToolCallResult): ControlToolResult =
        renderToolResult(
            text = { result.displayText() },
            structuredContent = { result.structuredJson() },
            errorStructuredContent = { error -> result.fallbackStructuredContent(error) },
            isError = result.isError,
        )

    // Renders text and structured content separately so a failure in one still yields a usable result.
    private fun renderToolResult(
        text: () -> String,
        structuredContent: () -> JsonElement,
        errorStructuredContent: (Throwable) -> JsonObject,
        isError: Boolean,
    ): ControlToolResult {
        // This holds whichever rendering step failed last. If both fail, the placeholder text and
        // the fallback object are returned together. isError is passed through unchanged, because
        // a rendering failure does not turn a completed call into an error.
        var renderingError: Throwable? = null
        val renderedText = runCatching { text() }.getOrElse { error ->
            renderingError = error
            "Ipek completed the tool call, but rendering the text summary failed. Refresh the relevant resource/tool for current state."
        }
        val renderedStructuredContent = runCatching { structuredContent() }.getOrElse { error ->
            renderingError = error
            errorStructuredContent(error)
        }
        return ControlToolResult(
            text = if (renderingError == null) {
                renderedText
            } else {
                // The note tells the caller that the structuredContent may be a compacted fallback
                // rather than the full result.
                renderedText +
                    "\n\nNote: full tool result rendering was compacted; refresh the relevant read tool for complete state."
            },
            structuredContent = renderedStructuredContent,
            isError = isError,
        )
    }

    private fun IpekMcpAuthoringResult.fallbackStructuredContent(throwable: Throwable): JsonObject =
        buildCompactedPayload(
            ok = ok,
            message = message,
            errorCode = errorCode,
            throwable = throwable,
        ) { builder ->
            builder.putAuthoringDetails(diagnostics = authoringDiagnostics, compact = true)
        }

    private fun IpekMcpWorkerSourceResult.fallbackStructuredContent(throwable: Throwable): JsonObject =
        buildCompactedPayload(
            ok = ok,
            message = message,
            errorCode = errorCode,
            throwable = throwable,
        ) { builder ->
            builder.putWorkerSourceDetails(result = this, compact = true)
        }

    private fun IpekMcpRunDebugResult.fallbackStructuredContent(throwable: Throwable): JsonObject =
        buildCompactedPayload(
            ok = ok,
            message = message,
            errorCode = errorCode,
            throwable = throwable,
        ) { builder ->
            builder.putRunDebugDetails(result = this, compact = true)
        }

    private fun buildCompactedPayload(
        ok: Boolean,
        message: String,
        errorCode: String?,
        throwable: Throwable,
        propertiesBuilder: (JsonObjectBuilder) -> Unit,
    ): JsonObject = buildJsonObject {
        put("ok", ok)
        put("message", message)
        errorCode?.let { put("errorCode", it) }
        put("warningCode", "structured_content_compacted")
        put(
            "warning",
            "Full structuredContent could not be rendered. Refresh the relevant read tool/resource for complete state.",
        )
        // When the exception has no message, its simple class name is used instead. For a class
        // without one, the value is an empty string.
        put("renderingError", throwable.message ?: throwable::class.simpleName.orEmpty())
        // This runs after the fixed keys are set, so any key it puts replaces the same key set
        // above.
        propertiesBuilder(this)
    }

    /**
     * The schema accepts an object with any properties.
     */
    private fun anyObjectSchema(): JsonObject = buildJsonObject {
        put("type", "object")
        put("additionalProperties", true)
    }

    companion object {
        // Patterns whose matches are replaced with "[redacted]" in log text.
        private val redactionPatterns: List<Regex> = emptyList()

        @JvmField
        val json: Json = Json
    }
}
