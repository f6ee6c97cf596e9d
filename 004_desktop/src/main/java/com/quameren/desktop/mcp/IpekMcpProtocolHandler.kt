/*
 * Serves MCP as JSON-RPC 2.0 over plain string bodies: `handle` parses one request object,
 * dispatches on its method, and turns every outcome into a status-200 envelope carrying either
 * `result` or `error`. It returns null only for id-less `notifications/` messages. `initialize`
 * mints a UUID session id, stores the sanitized client name under it in `clientNamesBySession`,
 * records the connection, and registers an external actor with the registry. Later requests pass
 * that id back, and it selects the client name and thread id of the actor context. Tools,
 * resources and prompts are delegated to `AgentControlRegistry`. Each tool call is timed and
 * classified for analytics by re-parsing the encoded response body.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.agentcontrol.AgentCheckpointService
import com.quameren.desktop.agentcontrol.AgentControlChannel
import com.quameren.desktop.agentcontrol.AgentControlRegistry
import com.quameren.desktop.agentcontrol.AgentFeedbackTool
import com.quameren.desktop.agentcontrol.AgentToolAnalytics
import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.agentcontrol.IpekActorContext
import com.quameren.desktop.agentcontrol.ProjectSessionFactory
import com.quameren.desktop.agentcontrol.IpekToolImage
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.repository.ProjectRepository
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.Collections
import java.util.UUID

/**
 * The nullable services, checkpoint service, feedback tool, permissions provider and session
 * factory are used only to build the default `registry`. A caller that passes its own `registry`
 * therefore bypasses them all. Only `analyticsService`, `projectRepository` and
 * `connectionTracker` are read directly by this class.
 */
class IpekMcpProtocolHandler(
    private val contextService: IpekMcpContextService,
    private val projectService: IpekMcpProjectService? = null,
    private val projectDatastoreService: IpekMcpProjectDatastoreService? = null,
    private val workflowAuthoringService: IpekMcpWorkflowAuthoringService? = null,
    private val workerSourceService: IpekMcpWorkerSourceService? = null,
    private val runDebugService: IpekMcpRunDebugService? = null,
    private val marketplaceService: IpekMcpMarketplaceService? = null,
    private val checkpointService: AgentCheckpointService? = null,
    private val analyticsService: AnalyticsTracker = NoopAnalytics,
    private val feedbackService: AgentFeedbackTool = AgentFeedbackTool(analyticsService),
    private val permissionsProvider: () -> IpekMcpPermissions = { IpekMcpPermissions.allEnabled() },
    private val projectRepository: ProjectRepository? = null,
    private val projectSessionManager: ProjectSessionFactory? = null,
    // Tracks connection activity and initialized clients; defaults to a fresh tracker.
    private val connectionTracker: IpekMcpConnectionTracker = IpekMcpConnectionTracker(),
    private val registry: AgentControlRegistry = AgentControlRegistry(
        contextService = contextService,
        projectService = projectService,
        projectDatastoreService = projectDatastoreService,
        workflowAuthoringService = workflowAuthoringService,
        workerSourceService = workerSourceService,
        runDebugService = runDebugService,
        marketplaceService = marketplaceService,
        checkpointHandler = checkpointService,
        builtInToolSet = feedbackService,
        projectSessions = projectSessionManager,
        permissionsProvider = permissionsProvider,
    )
) {
    // Maps a session id minted by `initialize` to the client name recorded for it.
    // `rememberClientName` writes it, and both `handle` and `externalActorContext` read it,
    // possibly from concurrent requests, hence the synchronized wrapper.
    private val clientNamesBySession: MutableMap<String, String> =
        Collections.synchronizedMap(object : LinkedHashMap<String, String>() {})

    // Validates the envelope in stages: JSON syntax first, then object shape, then method
    // dispatch. Every error reply is built through `response`, so the HTTP status is 200 even for
    // JSON-RPC errors.
    suspend fun handle(body: String, sessionId: String? = null): IpekMcpProtocolResponse? {
        // The request id cannot be known when parsing fails, so the -32700 reply carries a JSON
        // null id.
        val parsed = runCatching { json.parseToJsonElement(body) }.getOrElse {
            return response(
                id = JsonNull,
                error = errorObject(-32700, "Parse error", "Request body is not valid JSON."),
            )
        }
        // Arrays are rejected as unsupported batches. Strings, numbers and JSON null are rejected
        // as non-objects. Both cases give -32600 with a null id.
        val request = when (parsed) {
            is JsonObject -> parsed
            is JsonArray -> return response(
                id = JsonNull,
                error = errorObject(-32600, "Invalid Request", "JSON-RPC batch requests are not supported by Ipek MCP."),
            )
            else -> return response(
                id = JsonNull,
                error = errorObject(-32600, "Invalid Request", "JSON-RPC request body must be an object."),
            )
        }
        // A Kotlin null here means the key is absent. A present JSON null stays a `JsonNull`
        // element and is echoed back as is.
        val id = request["id"]
        // A method that is an object or array makes `jsonPrimitive` throw, which becomes null
        // here. That null then falls through to "Method not found" with "<missing>".
        val method = request["method"]?.let { runCatching { it.jsonPrimitive.contentOrNull }.getOrNull() }
        // A message is silently dropped only when it has no id and its method starts with
        // `notifications/`. An unknown id-less method still gets an error reply, and a
        // `notifications/` method sent with an id gets "Method not found".
        if (id == null && method?.startsWith("notifications/") == true) return null
        // Every request except initialize counts as activity of the session's known client.
        if (method != "initialize") {
            // Activity is attributed to a client only when the session id is known and its stored
            // name is not the `external_mcp` fallback. Otherwise null is recorded.
            connectionTracker.recordActivity(
                sessionId?.let { clientNamesBySession[it] }?.takeIf { it != "external_mcp" }
            )
        }
        // Only `resources/list` and the three `*Request` helpers turn exceptions into -32603
        // replies. An exception thrown while building `tools/list`, `resources/templates/list`,
        // `prompts/list` or `initialize` leaves `handle` uncaught.
        return when (method) {
            "initialize" -> {
                // Every `initialize` gets a fresh id, even when the client already sent one.
                // Repeating `initialize` therefore adds another map entry rather than reusing the
                // old one.
                val newSessionId = UUID.randomUUID().toString()
                // This must run before `externalActorContext(newSessionId)` below, because that
                // lookup reads the name stored here.
                val clientName = rememberClientName(newSessionId, request)
                // This is sampled before `recordInitialized` is called, so it reflects the tracker
                // state from before this `initialize`.
                val wasFirstConnection = connectionTracker.lastSeen.value == null
                connectionTracker.recordInitialized(clientName.takeIf { it != "external_mcp" })
                // Analytics failures are swallowed, so a failing tracker cannot turn a valid
                // `initialize` into an error.
                runCatching {
                    analyticsService.track(
                        AnalyticsEvent.AI_CLIENT_CONNECTED,
                        mapOf(
                            AnalyticsKey.CLIENT_FAMILY.key to IpekMcpClientNames.family(clientName),
                            AnalyticsKey.FIRST_CONNECTION.key to wasFirstConnection,
                        ),
                    )
                }
                // The session id is a canonical UUID, so the registered actor gets its own thread
                // id rather than the shared legacy one.
                registry.registerActor(externalActorContext(newSessionId))
                // The new session id travels on the response object, not inside the JSON body.
                response(
                    id = id,
                    result = initializeResult(request),
                    sessionId = newSessionId,
                )
            }
            "tools/list" -> response(id, result = toolsListResult())
            "tools/call" -> handleToolCallRequest(id, request, externalActorContext(sessionId))
            "resources/list" -> runCatching { response(id, result = resourcesListResult()) }
                .getOrElse { internalErrorResponse(id, "resources/list failed.", it) }
            "resources/read" -> handleResourceReadRequest(id, request, externalActorContext(sessionId))
            "resources/templates/list" -> response(id, result = resourceTemplatesListResult())
            "prompts/list" -> response(id, result = promptsListResult())
            "prompts/get" -> handlePromptGetRequest(id, request)
            "ping" -> response(id, result = JsonObject(emptyMap()))
            else -> response(
                id = id,
                error = errorObject(-32601, "Method not found", "Unsupported MCP method: ${method ?: "<missing>"}"),
            )
        }
    }

    // The target and start time are captured before any validation, so malformed and failing calls
    // are tracked too. When no usable outer `name` exists, `target` is null and nothing is
    // tracked.
    private suspend fun handleToolCallRequest(
        id: JsonElement?,
        request: JsonObject,
        ctx: IpekActorContext,
    ): IpekMcpProtocolResponse {
        val startedAt = System.currentTimeMillis()
        val params = request.objectParamsOrNull()
        // The client family comes from the actor context, so it reflects the name stored at
        // `initialize`, or the `external_mcp` fallback for unknown sessions.
        val target = analyticsTarget(params)?.let { it.copy(clientFamily = IpekMcpClientNames.family(ctx.clientName)) }
        // `params` that is present but not an object fails here. Absent `params` goes on as null,
        // and `handleToolCall` then rejects it for lacking a tool name.
        if (params == null && request.containsKey("params")) {
            return response(id, error = errorObject(-32602, "Invalid params", "tools/call params must be an object.")).also {
                captureToolCallAnalytics(target, startedAt, it)
            }
        }
        // Any exception from dispatch becomes a -32603 reply. The throwable is forwarded to
        // analytics so it can name the error type when the body gives no code.
        return runCatching { handleToolCall(id, params, ctx) }
            .fold(
                onSuccess = { response ->
                    response.also { captureToolCallAnalytics(target, startedAt, it) }
                },
                onFailure = { error ->
                    internalErrorResponse(id, "tools/call failed.", error).also {
                        captureToolCallAnalytics(target, startedAt, it, error)
                    }
                },
            )
    }

    // This mirrors the `tools/call` validation. Absent `params` reaches `handleResourceRead` as
    // null and fails its uri check, and no analytics are recorded for resource reads.
    private suspend fun handleResourceReadRequest(
        id: JsonElement?,
        request: JsonObject,
        ctx: IpekActorContext,
    ): IpekMcpProtocolResponse {
        val params = request.objectParamsOrNull()
        if (params == null && request.containsKey("params")) {
            return response(id, error = errorObject(-32602, "Invalid params", "resources/read params must be an object."))
        }
        return runCatching { handleResourceRead(id, params, ctx) }
            .getOrElse { error -> internalErrorResponse(id, "resources/read failed.", error) }
    }

    // Unlike `tools/call`, absent `params` is itself an error here, because `objectParamsOrNull`
    // returns null for both absent and non-object values.
    private fun handlePromptGetRequest(
        id: JsonElement?,
        request: JsonObject,
    ): IpekMcpProtocolResponse {
        val params = request.objectParamsOrNull()
            ?: return response(id, error = errorObject(-32602, "Invalid params", "prompts/get params must be an object."))
        // A `name` that is missing or not a primitive yields null. No prompt matches null, so the
        // reply reports "<missing>".
        val promptName = params.primitiveContentOrNull("name")
        val prompt = registry.prompts().firstOrNull { it.name == promptName }
            ?: return response(
                id,
                error = errorObject(-32602, "Invalid params", "Unknown Ipek MCP prompt: ${promptName ?: "<missing>"}"),
            )
        // Absent `arguments` becomes an empty object. A present non-object value returns early
        // from the enclosing function with -32602.
        val arguments = params["arguments"]?.let { element ->
            runCatching { element.jsonObject }.getOrElse {
                return response(id, error = errorObject(-32602, "Invalid params", "prompts/get arguments must be an object."))
            }
        } ?: JsonObject(emptyMap())
        // A required argument counts as missing when it is absent, an object or array, JSON null,
        // or blank. For example, a required `projectName` sent as "  " gives "Missing required
        // prompt arguments: projectName.".
        val missingArguments = prompt.arguments
            .filter { it.required }
            .map { it.name }
            .filter { name -> arguments.primitiveContentOrNull(name).isNullOrBlank() }
        if (missingArguments.isNotEmpty()) {
            return response(
                id,
                error = errorObject(
                    code = -32602,
                    message = "Invalid params",
                    details = "Missing required prompt arguments: ${missingArguments.joinToString()}.",
                ),
            )
        }
        // The prompt was found in registry.prompts(), so null is not expected here. If renderPrompt
        // does return null, requireNotNull throws an IllegalArgumentException.
        val rendered = requireNotNull(registry.renderPrompt(prompt.name, arguments))
        // The rendered prompt is returned as a single user message whose only content is one text
        // block.
        return response(
            id,
            result = buildJsonObject {
                put("description", prompt.description)
                putJsonArray("messages") {
                    addJsonObject {
                        put("role", "user")
                        put("content", buildJsonObject {
                            put("type", "text")
                            put("text", rendered)
                        })
                    }
                }
            },
        )
    }

    // Returns null both when `params` is absent and when it is not an object. Callers that need to
    // tell these apart also check `containsKey("params")`.
    private fun JsonObject.objectParamsOrNull(): JsonObject? =
        this["params"]?.let { runCatching { it.jsonObject }.getOrNull() }

    // Negotiation: a requested version contained in `SupportedProtocolVersions` is echoed back
    // unchanged, and a missing or unlisted one falls back to `ProtocolVersion`.
    private fun initializeResult(request: JsonObject): JsonObject {
        val params = request.objectParamsOrNull()
        val requestedVersion = params?.get("protocolVersion")?.jsonPrimitive?.contentOrNull
        val negotiatedVersion = requestedVersion
            ?.takeIf { isSupportedProtocolVersion(it) }
            ?: ProtocolVersion
        return buildJsonObject {
            put("protocolVersion", negotiatedVersion)
            // Every `listChanged` flag is false and resource subscriptions are off. Clients are
            // told to expect no change notifications from this server.
            putJsonObject("capabilities") {
                putJsonObject("tools") { put("listChanged", false) }
                putJsonObject("resources") {
                    put("subscribe", false)
                    put("listChanged", false)
                }
                putJsonObject("prompts") { put("listChanged", false) }
            }
            putJsonObject("serverInfo") {
                put("name", ServerName)
                put("version", ServerVersion)
            }
            // Agent-facing usage text is sent once, at session start.
            put("instructions", IpekMcpAgentGuide.instructions)
        }
    }

    // Only `registry.listCoreTools()` is advertised. `handleNamedToolCall` still passes any name
    // to `registry.handleCall`, so absence from this list does not by itself block a call.
    private fun toolsListResult(): JsonObject = buildJsonObject {
        putJsonArray("tools") {
            registry.listCoreTools().forEach { add(registry.toMcpToolJson(it)) }
        }
    }

    // Uses the same `registry.prompts()` source that `prompts/get` searches, so listed names and
    // arguments match what `handlePromptGetRequest` validates.
    private fun promptsListResult(): JsonObject = buildJsonObject {
        putJsonArray("prompts") {
            registry.prompts().forEach { prompt ->
                addJsonObject {
                    put("name", prompt.name)
                    put("title", prompt.title)
                    put("description", prompt.description)
                    putJsonArray("arguments") {
                        prompt.arguments.forEach { argument ->
                            addJsonObject {
                                put("name", argument.name)
                                put("description", argument.description)
                                put("required", argument.required)
                            }
                        }
                    }
                }
            }
        }
    }

    // The mime type is fixed to text/plain, matching what `handleResourceRead` reports for the
    // content it returns.
    private suspend fun resourcesListResult(): JsonObject {
        val specs = registry.listAllResources()
        return buildJsonObject {
            putJsonArray("resources") {
                specs.forEach { s ->
                    addJsonObject {
                        put("uri", s.definition.uri)
                        put("name", s.definition.name)
                        put("description", s.definition.description)
                        put("mimeType", "text/plain")
                    }
                }
            }
        }
    }

    // Templates are listed with the same fixed text/plain mime type as concrete resources.
    private fun resourceTemplatesListResult(): JsonObject = buildJsonObject {
        putJsonArray("resourceTemplates") {
            registry.resourceTemplates().forEach { s ->
                addJsonObject {
                    put("uriTemplate", s.definition.uriTemplate)
                    put("name", s.definition.name)
                    put("description", s.definition.description)
                    put("mimeType", "text/plain")
                }
            }
        }
    }

    // Handles the two discovery entry points before generic dispatch. `call_ipek_tool` is
    // unwrapped exactly one level. For example,
    // {"name":"call_ipek_tool","arguments":{"toolName":"open_project","arguments":{"projectId":"p1"}}}
    // becomes `handleNamedToolCall("open_project", {"projectId":"p1"})`.
    private suspend fun handleToolCall(
        id: JsonElement?,
        request: JsonObject?,
        ctx: IpekActorContext,
    ): IpekMcpProtocolResponse {
        val toolName = request?.get("name")?.jsonPrimitive?.contentOrNull
        if (toolName.isNullOrBlank()) {
            return response(id, error = errorObject(-32602, "Invalid params", "tools/call requires a non-empty tool name."))
        }
        val arguments = request?.get("arguments")?.let { element ->
            runCatching { element.jsonObject }.getOrElse {
                return response(id, error = errorObject(-32602, "Invalid params", "tools/call arguments must be an object."))
            }
        } ?: JsonObject(emptyMap())
        // The search runs without the `projectId` override that `handleNamedToolCall` applies.
        if (toolName == "search_ipek_tools") {
            return response(id, result = registry.searchTools(arguments).toolResult())
        }
        if (toolName == "call_ipek_tool") {
            val nestedToolName = arguments["toolName"]?.jsonPrimitive?.contentOrNull
            if (nestedToolName.isNullOrBlank()) {
                return response(
                    id,
                    error = errorObject(-32602, "Invalid params", "call_ipek_tool requires a non-empty toolName."),
                )
            }
            // Rejecting the discovery names here stops `call_ipek_tool` from wrapping itself or
            // the search tool.
            if (nestedToolName == "search_ipek_tools" || nestedToolName == "call_ipek_tool") {
                return response(
                    id,
                    error = errorObject(-32602, "Invalid params", "Discovery tools cannot invoke themselves."),
                )
            }
            // As at the outer level, absent nested `arguments` becomes an empty object and a
            // non-object value is an error.
            val nestedArguments = arguments["arguments"]?.let { element ->
                runCatching { element.jsonObject }.getOrElse {
                    return response(id, error = errorObject(-32602, "Invalid params", "call_ipek_tool arguments must be an object."))
                }
            } ?: JsonObject(emptyMap())
            return handleNamedToolCall(id, nestedToolName, nestedArguments, ctx)
        }
        return handleNamedToolCall(id, toolName, arguments, ctx)
    }

    private suspend fun handleNamedToolCall(
        id: JsonElement?,
        toolName: String,
        arguments: JsonObject,
        ctx: IpekActorContext,
    ): IpekMcpProtocolResponse {
        // A per-call `projectId` argument overrides the actor context's project,
        // except for `open_project`/`close_project`, which choose the target themselves.
        val requestedProjectId = arguments["projectId"]
            ?.jsonPrimitive?.contentOrNull?.trim()?.takeIf { it.isNotEmpty() }
        // For example, with the context project "A" and `projectId` " B ", the call runs against
        // "B". `open_project` keeps "A", because it receives "B" only as an argument. A blank
        // `projectId` is ignored.
        val isProjectScopeMutation = toolName == "open_project" || toolName == "close_project"
        val effectiveCtx = when {
            requestedProjectId == null -> ctx
            isProjectScopeMutation -> ctx
            else -> ctx.copy(projectId = requestedProjectId)
        }
        // A null from `handleCall` means the name is unknown. The error adds the registry's
        // closest-name suggestion when there is one.
        val result = registry.handleCall(toolName, arguments, effectiveCtx)
            ?: return response(
                id,
                error = errorObject(
                    -32602,
                    "Invalid params",
                    buildString {
                        append("Unknown Ipek MCP tool: $toolName.")
                        registry.suggestToolName(toolName)?.let { append(" Did you mean '$it'?") }
                        append(" Use search_ipek_tools to discover exact tool names and schemas.")
                    },
                ),
            )
        return response(id, result = result.toolResult())
    }

    // Mirrors `handleToolCall`'s unwrapping but never throws. It uses safe casts and falls back to
    // "call_ipek_tool" as the tool name when the nested `toolName` is missing or blank.
    private fun analyticsTarget(params: JsonObject?): ToolAnalyticsTarget? {
        params ?: return null
        val outerName = params.primitiveContentOrNull("name")?.takeIf { it.isNotBlank() } ?: return null
        return if (outerName == "call_ipek_tool") {
            val nestedArguments = params["arguments"]?.let { runCatching { it.jsonObject }.getOrNull() }
            val nestedName = nestedArguments?.primitiveContentOrNull("toolName")?.takeIf { it.isNotBlank() } ?: outerName
            ToolAnalyticsTarget(
                toolName = nestedName,
                entryPoint = "call_ipek_tool",
                arguments = nestedArguments?.get("arguments")?.let { runCatching { it.jsonObject }.getOrNull() },
            )
        } else {
            ToolAnalyticsTarget(
                toolName = outerName,
                entryPoint = "direct",
                arguments = params["arguments"]?.let { runCatching { it.jsonObject }.getOrNull() },
            )
        }
    }

    // Everything runs inside `runCatching`, so an analytics or parsing failure never affects the
    // response that was already built.
    private fun captureToolCallAnalytics(
        target: ToolAnalyticsTarget?,
        startedAtMs: Long,
        response: IpekMcpProtocolResponse,
        throwable: Throwable? = null,
    ) {
        target ?: return
        runCatching {
            val outcome = response.toolCallAnalyticsOutcome(throwable)
            val properties = buildMap<String, Any?> {
                put(AnalyticsKey.TOOL_NAME.key, target.toolName)
                put(AnalyticsKey.TOOL_CATEGORY.key, IpekMcpAgentGuide.categoryFor(target.toolName))
                put(AnalyticsKey.AGENT_SURFACE.key, "mcp")
                put(AnalyticsKey.SOURCE.key, "mcp")
                put(AnalyticsKey.ENTRY_POINT.key, target.entryPoint)
                target.clientFamily?.let { put(AnalyticsKey.CLIENT_FAMILY.key, it) }
                put(AnalyticsKey.RESULT.key, outcome.result)
                // The duration spans from entry into `handleToolCallRequest` to this point,
                // including the time spent building the response.
                put(AnalyticsKey.DURATION_BUCKET.key, AnalyticsBuckets.durationBucket(System.currentTimeMillis() - startedAtMs))
                // Map insertion order matters here. Same-named keys from the per-tool properties
                // overwrite the fixed entries above, and the error fields below overwrite both.
                putAll(AgentToolAnalytics.buildAnalyticsProperties(target.toolName, target.arguments))
                outcome.errorCategory?.let { put(AnalyticsKey.ERROR_CATEGORY.key, it) }
                outcome.errorType?.let { put(AnalyticsKey.ERROR_TYPE.key, it) }
                outcome.failedStage?.let { put(AnalyticsKey.FAILED_STAGE.key, it) }
            }
            analyticsService.track(outcome.event, properties)
        }
    }

    // Objects, arrays and absent keys all yield null instead of throwing, unlike `jsonPrimitive`.
    private fun JsonObject.primitiveContentOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    // Classifies by precedence: an unparsable body, then a JSON-RPC `error`, then a result with
    // `isError` true, else success. For an internal error, `error.code` is "-32603", so that
    // becomes `errorType` and the throwable's class name is used only when the code is absent.
    private fun IpekMcpProtocolResponse.toolCallAnalyticsOutcome(throwable: Throwable?): ToolAnalyticsOutcome {
        val parsed = runCatching { json.parseToJsonElement(body).jsonObject }.getOrElse { parseError ->
            return ToolAnalyticsOutcome(
                event = AnalyticsEvent.TOOL_CALL_FAILED,
                result = "response_parse_error",
                errorCategory = "mcp_response",
                errorType = parseError::class.simpleName ?: "unknown",
            )
        }
        parsed["error"]?.jsonObject?.let { error ->
            val code = error["code"]?.jsonPrimitive?.contentOrNull
            return ToolAnalyticsOutcome(
                event = AnalyticsEvent.TOOL_CALL_FAILED,
                result = "json_rpc_error",
                errorCategory = "json_rpc",
                errorType = code ?: (throwable?.let { it::class.simpleName } ?: "unknown"),
            )
        }
        val result = parsed["result"]?.jsonObject
        // A result without a boolean `isError` is counted as completed.
        val isError = result?.get("isError")?.jsonPrimitive?.booleanOrNull ?: false
        if (isError) {
            // Tools may report an `errorCode` and `failedStage` in `structuredContent`. Without
            // `errorCode`, the type is "is_error".
            val structured = result?.get("structuredContent")?.let { runCatching { it.jsonObject }.getOrNull() }
            return ToolAnalyticsOutcome(
                event = AnalyticsEvent.TOOL_CALL_FAILED,
                result = "tool_error",
                errorCategory = "tool",
                errorType = structured?.get("errorCode")?.jsonPrimitive?.contentOrNull ?: "is_error",
                failedStage = structured?.get("failedStage")?.jsonPrimitive?.contentOrNull,
            )
        }
        return ToolAnalyticsOutcome(
            event = AnalyticsEvent.TOOL_CALL_COMPLETED,
            result = "ok",
        )
    }

    // Resolution is scoped by the actor context. A null from the registry, meaning unknown or out
    // of scope, is reported as -32602 with the requested uri.
    private suspend fun handleResourceRead(
        id: JsonElement?,
        params: JsonObject?,
        ctx: IpekActorContext,
    ): IpekMcpProtocolResponse {
        val uri = params?.get("uri")?.jsonPrimitive?.contentOrNull
        if (uri.isNullOrBlank()) {
            return response(id, error = errorObject(-32602, "Invalid params", "resources/read requires a non-empty uri."))
        }
        val content = registry.readScopedResource(uri, ctx)
            ?: return response(id, error = errorObject(-32602, "Invalid params", "Unknown Ipek MCP resource: $uri"))
        return response(
            id,
            result = buildJsonObject {
                // Echoes the requested uri back with the text content in a single-entry `contents`
                // array.
                putJsonArray("contents") {
                    addJsonObject {
                        put("uri", uri)
                        put("mimeType", "text/plain")
                        put("text", content.text)
                    }
                }
            },
        )
    }

    // Adapts a registry result to the MCP tool-result shape, passing its images through for extra
    // content blocks.
    private fun ControlToolResult.toolResult(): JsonObject =
        toolResultObject(
            text = text,
            structuredContent = structuredContent,
            isError = isError,
            images = images,
        )

    // Builds the actor context for an external MCP call; the channel is always EXTERNAL_MCP.
    private fun externalActorContext(sessionId: String?): IpekActorContext {
        // The project is read from the repository on every call, not stored per session. It is
        // null when no repository was supplied.
        val projectId = projectRepository?.getCurrentProject()?.id
        // Missing, malformed or non-canonical session ids all share the single `LegacySessionId`
        // thread.
        val stableThreadId = sessionId?.takeIf { isValidSessionId(it) } ?: LegacySessionId
        // A session id never registered by `initialize` falls back to `external_mcp`.
        val clientName = sessionId
            ?.let { clientNamesBySession[it] }
            ?: "external_mcp"
        return IpekActorContext(
            surface = AgentControlChannel.EXTERNAL_MCP,
            projectId = projectId,
            threadId = stableThreadId,
            clientName = clientName,
        )
    }

    // Stores a sanitized client name from the initialize request's clientInfo for the session.
    private fun rememberClientName(sessionId: String, request: JsonObject): String {
        // `clientInfo` is used only when `params` and `clientInfo` are both objects. Anything else
        // leads to the fallback name.
        val clientInfo = request.objectParamsOrNull()
            ?.get("clientInfo")
            ?.let { runCatching { it.jsonObject }.getOrNull() }
        val clientName = clientInfo
            ?.primitiveContentOrNull("name")
            ?.filter { !Character.isISOControl(it) }
            ?.trim()
            ?.take(64)
            ?.takeIf { it.isNotEmpty() }
            ?: "external_mcp"
        clientNamesBySession[sessionId] = clientName
        return clientName
    }

    // The main text block always comes first. Each image then adds its caption as a text block, if
    // it has one, followed by an image block carrying the base64 data.
    private fun toolResultObject(
        text: String,
        structuredContent: JsonElement,
        isError: Boolean,
        images: List<IpekToolImage> = emptyList(),
    ): JsonObject = buildJsonObject {
        putJsonArray("content") {
            addJsonObject {
                put("type", "text")
                put("text", text)
            }
            images.forEach { image ->
                image.caption?.let { caption ->
                    addJsonObject {
                        put("type", "text")
                        put("text", caption)
                    }
                }
                addJsonObject {
                    put("type", "image")
                    put("data", image.base64)
                    put("mimeType", image.mimeType)
                }
            }
        }
        put("structuredContent", structuredContent)
        put("isError", isError)
    }

    // An error takes precedence over a result. A missing result becomes an empty object, and an
    // absent id is written as JSON null.
    private fun response(
        id: JsonElement?,
        result: JsonObject? = null,
        error: JsonObject? = null,
        sessionId: String? = null,
    ): IpekMcpProtocolResponse {
        val envelope = buildJsonObject {
            put("jsonrpc", "2.0")
            put("id", id ?: JsonNull)
            if (error != null) {
                put("error", error)
            } else {
                put("result", result ?: JsonObject(emptyMap()))
            }
        }
        return IpekMcpProtocolResponse(
            statusCode = 200,
            body = json.encodeToString(JsonObject.serializer(), envelope),
            sessionId = sessionId,
        )
    }

    // The human-readable explanation goes into `data.details`, while `message` keeps the short
    // JSON-RPC error name.
    private fun errorObject(code: Int, message: String, details: String): JsonObject = buildJsonObject {
        put("code", code)
        put("message", message)
        putJsonObject("data") {
            put("details", details)
        }
    }

    // The details join the context with the exception message, or with the class name when there
    // is no message. For example, "tools/call failed. boom". `trim` drops the trailing space when
    // both are missing.
    private fun internalErrorResponse(
        id: JsonElement?,
        context: String,
        error: Throwable,
    ): IpekMcpProtocolResponse = response(
        id = id,
        error = errorObject(
            -32603,
            "Internal error",
            "$context ${error.message ?: error::class.simpleName ?: ""}".trim(),
        ),
    )

    companion object {
        const val SessionIdHeader = "Mcp-Session-Id"
        // `ProtocolVersion` is a member of this set, so the negotiated value is always one of
        // these strings.
        private val SupportedProtocolVersions = setOf("2025-11-25", "2025-06-18", "2025-03-26", "2024-11-05")
        const val ProtocolVersion = "2025-11-25"
        const val ServerName = "ipek-mcp"
        const val ServerVersion = "0.1.0"

        // Exact string membership: no prefix or range matching is done.
        fun isSupportedProtocolVersion(value: String): Boolean =
            value in SupportedProtocolVersions
        // Thread key shared by all requests that carry no valid session id.
        private const val LegacySessionId = "legacy-no-session-header"
        // Accepts only canonical UUID strings: 36 characters that UUID.fromString parses.
        private fun isValidSessionId(value: String): Boolean {
            if (value.length != 36) return false
            return runCatching { UUID.fromString(value) }.isSuccess
        }
        // The compact encoder is shared by request parsing, response encoding and the analytics
        // re-parse of response bodies.
        val json = Json {
            ignoreUnknownKeys = true
            prettyPrint = false
        }
    }
}
