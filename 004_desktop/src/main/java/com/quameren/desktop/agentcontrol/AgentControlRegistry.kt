/*
 * Routes agent tool calls, resource reads and tool discovery across a set of optional IpekMcp*
 * services, each of which adds its tools only when it is configured. A call enters through
 * handleCall and callWithSession, which binds it to the captured project's session.
 * executeSingleTool then checks permissions, creates a checkpoint, validates required arguments
 * and tries each service in a fixed order until one returns a result. Every result produced after
 * the checkpoint step passes through dispatchWithCheckpoint, which settles the checkpoint, records
 * the result in the shared event buffer and logs it with redacted fields. Service results are
 * rendered into text plus JSON structured content, with a compact fallback payload when rendering
 * fails.
 */
package com.quameren.desktop.agentcontrol

import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.mcp.IpekMcpAgentGuide
import com.quameren.desktop.mcp.IpekMcpAutomationService
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpDashboardService
import com.quameren.desktop.mcp.IpekMcpMarketplaceService
import com.quameren.desktop.mcp.IpekMcpPermissions
import com.quameren.desktop.mcp.IpekMcpPlanService
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import com.quameren.desktop.mcp.IpekMcpProjectPackageDebugService
import com.quameren.desktop.mcp.IpekMcpProjectService
import com.quameren.desktop.mcp.IpekMcpResourceTemplateDefinition
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.mcp.IpekMcpWorkflowAuthoringService
import com.quameren.desktop.mcp.closestIpekName

import io.github.oshai.kotlinlogging.KotlinLogging

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import com.quameren.desktop.mcp.IpekMcpAuthoringToolCallResult
import com.quameren.desktop.mcp.IpekMcpContextResult
import com.quameren.desktop.mcp.IpekMcpDatastoreToolCallResult
import com.quameren.desktop.mcp.IpekMcpDatastoreTools
import com.quameren.desktop.mcp.IpekMcpMarketplaceToolCallResult
import com.quameren.desktop.mcp.IpekMcpPermissionPolicy
import com.quameren.desktop.mcp.IpekMcpProjectToolCallResult
import com.quameren.desktop.mcp.IpekMcpRunDebugToolCallResult
import com.quameren.desktop.mcp.IpekMcpWorkerSourceToolCallResult
import io.github.oshai.kotlinlogging.KLogger
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import com.quameren.desktop.mcp.IpekMcpAuthoringResult
import com.quameren.desktop.mcp.IpekMcpPermissionDecision
import com.quameren.desktop.mcp.IpekMcpRunDebugResult
import com.quameren.desktop.mcp.IpekMcpWorkerSourceResult
import com.quameren.desktop.mcp.mcpId
import com.quameren.desktop.mcp.settingsLabel
import com.quameren.desktop.mcp.toQuotedHumanList
import java.util.Locale
import kotlinx.serialization.json.JsonObjectBuilder
import com.quameren.desktop.mcp.IpekMcpDatastoreResult
import com.quameren.desktop.mcp.IpekMcpMarketplaceResult
import com.quameren.desktop.mcp.IpekMcpProjectResult
import kotlinx.serialization.json.putJsonObject

/**
 * Only the context service is required; every other service defaults to null and then contributes
 * no tools, resources or dispatch branch. permissionsProvider is invoked on every call, so
 * permission changes take effect on the next call without rebuilding the registry.
 * omitOutputSchema is read once at construction, and Boolean.getBoolean yields true only when that
 * system property equals "true", ignoring case.
 */
class AgentControlRegistry(
    private val contextService: IpekMcpContextService,
    private val projectService: IpekMcpProjectService? = null,
    private val projectDatastoreService: IpekMcpProjectDatastoreService? = null,
    private val workflowAuthoringService: IpekMcpWorkflowAuthoringService? = null,
    private val workerSourceService: IpekMcpWorkerSourceService? = null,
    private val runDebugService: IpekMcpRunDebugService? = null,
    private val marketplaceService: IpekMcpMarketplaceService? = null,
    private val automationService: IpekMcpAutomationService? = null,
    private val dashboardService: IpekMcpDashboardService? = null,
    private val checkpointHandler: AgentCheckpointService? = null,
    private val planService: IpekMcpPlanService? = null,
    private val projectPackageDebugService: IpekMcpProjectPackageDebugService? = null,
    private val builtInToolSet: AgentFeedbackTool = AgentFeedbackTool(NoopAnalytics),
    private val projectSessions: ProjectSessionFactory? = null,
    private val permissionsProvider: () -> IpekMcpPermissions = { IpekMcpPermissions.allEnabled() },
    private val omitOutputSchema: Boolean = java.lang.Boolean.getBoolean("ipek.mcp.omitToolListOutputSchemas"),
) {
    // Shared by registerActor, recordEvent and dispatchWithCheckpoint, so connection events and
    // tool results land in the same buffer.
    private val eventBuffer = AgentEventBuffer()

    fun recordEvent(event: AgentToolCallEvent) = eventBuffer.record(event)

    // A client that completed initialize is kept in the event buffer like a call, so the buffer
    // shows when each actor connected.
    fun registerActor(context: IpekActorContext) = eventBuffer.record(
        AgentToolCallEvent(
            toolName = "initialize",
            surface = context.surface,
            projectId = context.projectId,
            clientName = context.clientName,
            isError = false,
            timestampMillis = System.currentTimeMillis(),
        ),
    )

    // Concatenates in a fixed order, and null services contribute empty lists; duplicate names are
    // not removed, and the built-in feedback tools are always included. listCoreTools, searchTools
    // and suggestToolName all rebuild from this list on each call.
    fun listAllTools(): List<IpekMcpToolDefinition> =
        contextService.listTools() +
            projectService?.listTools().orEmpty() +
            projectDatastoreService?.listTools().orEmpty() +
            workflowAuthoringService?.listTools().orEmpty() +
            workerSourceService?.listTools().orEmpty() +
            runDebugService?.listTools().orEmpty() +
            marketplaceService?.listTools().orEmpty() +
            automationService?.listTools().orEmpty() +
            dashboardService?.listTools().orEmpty() +
            checkpointHandler?.toolDefinitions().orEmpty() +
            planService?.listTools().orEmpty() +
            projectPackageDebugService?.listTools().orEmpty() +
            builtInToolSet.getDefinitions()

    // The candidates add the guide's discovery tools to the full list, so a misspelt discovery
    // tool name can also be suggested.
    fun suggestToolName(toolName: String): String? =
        closestIpekName(toolName, listAllTools().map { it.name } + IpekMcpAgentGuide.discoveryTools.map { it.name })

    fun listCoreTools(): List<IpekMcpToolDefinition> {
        // Maps each core name to its position, e.g. [a, b] gives {a=0, b=1}. Core tools missing
        // from this order sort last with Int.MAX_VALUE, and because sortedBy is stable they keep
        // their listAllTools order.
        val order = IpekMcpAgentGuide.coreToolOrder.withIndex().associate { (index, name) -> name to index }
        // Discovery tools are appended after the sort without filtering, so they always close the
        // list.
        return listAllTools()
            .filter { it.name in IpekMcpAgentGuide.coreToolNames }
            .sortedBy { order.getOrDefault(it.name, Int.MAX_VALUE) } + IpekMcpAgentGuide.discoveryTools
    }

    // Only these five services expose resources. Each is offered on the ControlChannelSets
    // channels and needs no permission.
    suspend fun listAllResources(): List<ControlResourceSpec> =
        (
            contextService.listResources() +
            projectService?.listResources().orEmpty() +
            workflowAuthoringService?.listResources().orEmpty() +
            workerSourceService?.listResources().orEmpty() +
            runDebugService?.listResources().orEmpty()
        ).map { resource ->
            ControlResourceSpec(
                definition = resource,
                callableBy = ControlChannelSets.getChannels(),
                requiredPermissions = emptySet(),
            )
        }

    // Combines the static templates with the checkpoint handler's, then drops each template whose
    // prefix belongs to an absent service; templates with any other prefix pass unchanged.
    fun resourceTemplates(): List<ControlResourceTemplateSpec> =
        (resourceTemplates + checkpointHandler?.resourceTemplates().orEmpty())
            .filter { definition ->
                when {
                    // The worker-source and worker-task prefixes both depend on the worker source
                    // service. The three prefixes that follow, including the legacy run-task
                    // alias, depend on the run debug service.
                    definition.uriTemplate.startsWith("ipek://worker-source/") -> workerSourceService != null
                    definition.uriTemplate.startsWith("ipek://worker-task/") -> workerSourceService != null
                    definition.uriTemplate.startsWith("ipek://workflow/") -> runDebugService != null
                    definition.uriTemplate.startsWith("ipek://agent/run-tasks/") -> runDebugService != null
                    definition.uriTemplate.startsWith("ipek://mcp/run-tasks/") -> runDebugService != null
                    // This branch applies to any template under the checkpoint prefix, including
                    // those supplied by the handler itself.
                    definition.uriTemplate.startsWith("ipek://agent/checkpoints/") -> checkpointHandler != null
                    else -> true
                }
            }
            .map { definition ->
                ControlResourceTemplateSpec(definition, ControlChannelSets.getChannels(), emptySet())
            }

    // Copies the guide's prompt definitions into channel-level specs, argument by argument;
    // prompts are not filtered by which services are configured.
    fun prompts(): List<ControlPromptSpec> =
        IpekMcpAgentGuide.prompts.map { definition ->
            ControlPromptSpec(
                name = definition.name,
                title = definition.title,
                description = definition.description,
                arguments = definition.arguments.map { argument ->
                    IpekControlPromptArgument(
                        name = argument.name,
                        description = argument.description,
                        required = argument.required,
                    )
                },
            )
        }

    // Rendering is delegated entirely to the guide, and its nullable result is returned unchanged.
    fun renderPrompt(
        name: String,
        arguments: JsonObject,
    ): String? = IpekMcpAgentGuide.promptText(name, arguments)

    // Returns either the full catalog or a ranked list of matches drawn from listAllTools, as
    // readable text and as a structured object that lists the same tools.
    fun searchTools(arguments: JsonObject): ControlToolResult {
        // The query is trimmed and lowercased, and a missing key becomes empty. A non-primitive
        // value such as an object makes jsonPrimitive throw instead of falling back.
        val query = arguments["query"]?.jsonPrimitive?.contentOrNull.orEmpty().trim().lowercase()
        // A blank category or "all" becomes null, which means no category filter.
        val category = arguments["category"]?.jsonPrimitive?.contentOrNull
            ?.trim()
            ?.lowercase()
            ?.takeUnless { it.isBlank() || it == "all" }
        val includeCore = arguments["includeCore"]?.jsonPrimitive?.booleanOrNull ?: false
        val includeSchemas = arguments["includeSchemas"]?.jsonPrimitive?.booleanOrNull ?: false
        val includeOutputSchemas = arguments["includeOutputSchemas"]?.jsonPrimitive?.booleanOrNull ?: false
        // A missing or non-numeric limit falls back to 10, and the value is then clamped: "50"
        // gives 20 and "0" gives 1.
        val normalizedLimit = (arguments["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 10).coerceIn(1, 20)
        // Whitespace-separated terms are scored separately from the whole query, e.g. "run status"
        // yields [run, status].
        val terms = query.split(Regex("\\s+")).filter { it.isNotBlank() }
        val definitions = listAllTools()

        // With no query, no category and no schema request, the grouped catalog is returned; limit
        // and includeCore play no part on that path.
        if (query.isBlank() && category == null && !includeSchemas) return buildCatalogResult(definitions)

        // An exact tool name match wins over the ranked search.
        val tools = definitions
            .firstOrNull { it.name.equals(query, ignoreCase = true) }
            ?.takeIf { definition -> category == null || category in toolCategories(definition) }
            ?.let { listOf(it) }
            .orEmpty()
            .ifEmpty {
                // This is the ranked fallback. Core tools are excluded unless includeCore is set,
                // the category filter uses toolCategories, and only positive scores survive. Ties
                // go to the shorter name and then to alphabetical order, so the ranking is
                // deterministic. The exact-match path above ignores includeCore, so a core tool
                // named exactly is still returned; a category mismatch on that path drops to this
                // ranking instead.
                definitions
                    .asSequence()
                    .filter { includeCore || it.name !in IpekMcpAgentGuide.coreToolNames }
                    .filter { category?.let { candidate -> candidate in toolCategories(it) } ?: true }
                    .mapNotNull { definition -> toolSearchScore(definition, query, terms).takeIf { it > 0 }?.let { definition to it } }
                    .sortedWith(
                        compareByDescending<Pair<IpekMcpToolDefinition, Int>> { it.second }
                            .thenBy { it.first.name.length }
                            .thenBy { it.first.name },
                    )
                    .take(normalizedLimit)
                    .map { it.first }
                    .toList()
            }
        // A single hit, whether exact or ranked, carries its input schema, so the caller can go
        // straight to call_ipek_tool. Output schemas also require includeOutputSchemas.
        val schemasIncluded = includeSchemas || tools.size == 1
        val summary = if (tools.isEmpty()) {
            "No Ipek tools matched the discovery query. Broaden the query or choose another lifecycle category."
        } else {
            "Found ${tools.size} matching Ipek tool${if (tools.size == 1) "" else "s"}."
        }
        // The structured object uses the keys ok, message, tools, schemasIncluded and nextAction,
        // which the catalog response also writes, so both responses can be parsed alike.
        val structuredContent = buildJsonObject {
            put("ok", true)
            put("message", summary)
            put("tools", buildJsonArray {
                tools.forEach { add(toToolSummaryJson(it, schemasIncluded, includeOutputSchemas)) }
            })
            put("schemasIncluded", schemasIncluded)
            // nextAction follows schemasIncluded: with schemas the caller can call the tool
            // directly, and without them it must first search the exact name.
            put("nextAction", if (schemasIncluded) {
                "Call call_ipek_tool with toolName and arguments matching the selected inputSchema."
            } else {
                "Repeat search_ipek_tools with the exact tool name (or includeSchemas=true and a low limit) to fetch its schema, then call call_ipek_tool."
            })
        }
        return ControlToolResult(
            text = buildString {
                appendLine(summary)
                // Each line shows the name, the guide's primary category and the description; the
                // extra aliases that toolCategories adds are not shown.
                tools.forEach { appendLine("- ${it.name} [${IpekMcpAgentGuide.categoryFor(it.name)}]: ${it.description}") }
                // The next-step line is left out when nothing matched, so only the summary remains
                // after trim.
                if (tools.isNotEmpty()) appendLine(
                    if (schemasIncluded) "Next: call_ipek_tool with the exact toolName and schema-compliant arguments."
                    else "Next: search the exact tool name to load its schema, then call call_ipek_tool.",
                )
            }.trim(),
            structuredContent = structuredContent,
            isError = false,
        )
    }

    // Builds the no-query response, which lists every tool grouped by category and marks names
    // outside the default list with an asterisk.
    private fun buildCatalogResult(tools: List<IpekMcpToolDefinition>): ControlToolResult {
        // Discovery tools are added here, so the catalog counts and lists them alongside the
        // service tools.
        val catalogTools = tools + IpekMcpAgentGuide.discoveryTools
        val byCategory = catalogTools.groupBy { IpekMcpAgentGuide.categoryFor(it.name) }
        // Known categories keep the guide's order, and any category the guide does not list
        // follows in alphabetical order. Only categories with at least one tool appear.
        val orderedCategories = IpekMcpAgentGuide.CategoryOrder.filter { byCategory.containsKey(it) } +
            byCategory.keys.filterNot { it in IpekMcpAgentGuide.CategoryOrder }.sorted()

        // Example: 30 tools spread over 6 categories put 30 and 6 into the summary. The count
        // includes the discovery tools.
        val count = catalogTools.size
        val categoryCount = orderedCategories.size
        val summary = "Ipek has $count tools in $categoryCount categories. " +
            "Names marked * are not in the default tool list; " +
            "search a name for its schema, then call it with call_ipek_tool."
        val text = buildString {
            append(summary)
            orderedCategories.forEach { category ->
                val names = byCategory.getValue(category).map { it.name }.sorted()
                append('\n')
                append("- ")
                append(category)
                append(": ")
                // Core and discovery tools are written plain and all others get a trailing *. For
                // example, names [get_x, set_y] where only get_x is core render as "get_x,
                // set_y*".
                append(names.joinToString(", ") { name -> if (name in IpekMcpAgentGuide.coreToolNames || IpekMcpAgentGuide.discoveryTools.any { it.name == name }) name else "$name*" })
            }
            append('\n')
            append("Next: search an exact name for its schema, or call get_ipek_guide for how the parts fit together.")
        }

        return ControlToolResult(
            text = text,
            structuredContent = buildJsonObject {
                put("ok", true)
                put("message", summary)
                put("totalTools", count)
                put("categories", buildJsonArray {
                    orderedCategories.forEach { category ->
                        val names = byCategory.getValue(category).map { it.name }.sorted()
                        add(buildJsonObject {
                            put("category", category)
                            put("tools", buildJsonArray {
                                names.forEach { add(JsonPrimitive(it)) }
                            })
                            // Holds exactly the names that the text marks with *, so the text and
                            // structured forms agree on what lies outside the default list.
                            put("notInDefaultList", buildJsonArray {
                                names
                                    .filterNot { it in IpekMcpAgentGuide.coreToolNames }
                                    .filterNot { name -> IpekMcpAgentGuide.discoveryTools.any { it.name == name } }
                                    .forEach { add(JsonPrimitive(it)) }
                            })
                        })
                    }
                })
                // An empty tools array and schemasIncluded=false keep the shape of a search result
                // while carrying no per-tool entries.
                put("tools", JsonArray(emptyList()))
                put("schemasIncluded", false)
                put("nextAction", "Search an exact tool name, or pass category=<name> for one-line descriptions. For how the parts fit together, call get_ipek_guide.")
            },
            isError = false,
        )
    }

    // Public entry point for tool calls. A null result means no configured service handled the
    // tool name; a lost project session yields an error result, not null.
    suspend fun handleCall(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
    ): ControlToolResult? = callWithSession(toolName, arguments, context)

    private suspend fun callWithSession(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
    ): ControlToolResult? {
        // This timer serves only the session-unavailable path below, because executeSingleTool
        // starts its own.
        val startedAt = System.nanoTime()
        // With no session factory this is always null, so any call that carries a projectId then
        // fails as unavailable.
        val session = projectSessions?.findSession(context.projectId)
        if (context.projectId != null && session == null) {
            // Both log lines are written here because this path returns before executeSingleTool,
            // which otherwise does the logging.
            logToolCallStarted(toolName, arguments, context)
            val result = ControlToolResult(
                text = "The project captured for this agent call is no longer available.",
                structuredContent = buildJsonObject {
                    put("ok", false)
                    // The structured error names the projectId, so the agent can tell which
                    // captured project is gone.
                    put("errorCode", "project_session_unavailable")
                    put("projectId", context.projectId)
                },
                isError = true,
            )
            logToolCallFinished(toolName, arguments, context, result, startedAt)
            return result
        }
        // Run inside the captured project's session when sessions are available; if that
        // yields no result, the tool is run directly.
        val sessionResult = projectSessions?.withSession(session) {
            executeSingleTool(toolName, arguments, context)
        }
        if (sessionResult != null) {
            return sessionResult
        }
        return executeSingleTool(toolName, arguments, context)
    }

    /*
     * Routes Agent Control MCP tool calls to the configured IpekMcp* services.
     */
    /**
     * Checks permissions and required arguments, creates a checkpoint when a checkpoint
     * service is configured, and routes the call to the first service that handles
     * [toolName]. Returns null if no service handles it.
     */
    private suspend fun executeSingleTool(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
    ): ControlToolResult? {
        // Times the whole call, from the permission check through dispatch, for the durationMs log
        // field.
        val startedAt = System.nanoTime()
        logToolCallStarted(toolName, arguments, context)
        // Permissions are checked before any checkpoint exists. A denied call therefore creates no
        // checkpoint and is not recorded in the event buffer; it is only logged.
        val decision = IpekMcpPermissionPolicy.checkToolCall(toolName, arguments, permissionsProvider())
        decision.takeIf { !it.allowed }?.let { denied ->
            val result = permissionDeniedResult(toolName, denied, context)
            logToolCallFinished(toolName, arguments, context, result, startedAt)
            return result
        }

        // A null handler yields a null manifest, and every later step treats that as having no
        // checkpoint.
        val manifest = try {
            checkpointHandler?.createCheckpoint(toolName, arguments, context)
        } catch (e: CancellationException) {
            // This catch must come before the Throwable catch, so coroutine cancellation still
            // propagates instead of becoming a checkpoint_failed result.
            throw e
        } catch (e: AgentCheckpointSafetyException) {
            // A safety gate raised while checkpointing becomes an approval request rather than a
            // failure. This catch must also sit before the Throwable catch to be reached.
            val result = buildApprovalRequiredResult(toolName, arguments, context, e)
            logToolCallFinished(toolName, arguments, context, result, startedAt)
            return result
        } catch (e: Throwable) {
            // Any other checkpoint failure stops the call before dispatch, so the tool is not run
            // without its checkpoint.
            val result = buildCheckpointFailureResult(toolName, arguments, context, e)
            logToolCallFinished(toolName, arguments, context, result, startedAt)
            return result
        }
        // Logged right after creation and before the tool runs, so the id can be matched with
        // checkpointRetained in a later failure log.
        manifest?.let {
            logger.info { checkpointMessage(it, toolName) }
        }

        // Reports the finished call for every result produced after the checkpoint step.
        suspend fun finish(result: ControlToolResult): ControlToolResult =
            dispatchWithCheckpoint(manifest, arguments, toolName, context, startedAt, result)

        // Arguments are checked after the checkpoint exists, so the invalid_arguments result still
        // goes through finish, which settles the checkpoint.
        findMissingRequiredArguments(toolName, arguments).takeIf { it.isNotEmpty() }?.let { missing ->
            val message = "Missing required arguments: " + missing.joinToString() + "."
            return finish(
                ControlToolResult(
                    text = message,
                    structuredContent = buildJsonObject {
                        put("ok", false)
                        put("errorCode", "invalid_arguments")
                        put("message", message)
                        put("toolName", toolName)
                        put("missingArguments", buildJsonArray {
                            for (argumentName in missing) {
                                add(JsonPrimitive(argumentName))
                            }
                        })
                    },
                    isError = true,
                )
            )
        }

        // Services are tried in this fixed order and the first non-null result wins. A tool name
        // claimed by two services goes to the earlier one, so reordering these blocks changes
        // routing. finish runs inside this try, so a failure while settling the checkpoint is also
        // reported as an internal error.
        try {
            // The checkpoint handler is asked first, ahead of the built-in tools.
            checkpointHandler?.callTool(toolName, arguments)?.let {
                return finish(it)
            }

            builtInToolSet.callTool(toolName, arguments, context)?.let {
                return finish(it)
            }

            contextService.readTool(toolName, arguments)?.let {
                return finish(contextToolResult(it))
            }

            projectService?.callTool(toolName, arguments)?.let {
                return finish(projectToolResult(it))
            }

            // The datastore service is called only for names in its own tool set; for any other
            // name it is not called at all.
            if (IpekMcpDatastoreTools.toolNames.contains(toolName)) {
                // Receives the origin label, which is "agent" when the client name is blank, and
                // also the raw client name, which may be null.
                projectDatastoreService?.callTool(toolName, arguments, originLabel(context), context.clientName)?.let {
                    return finish(datastoreToolResult(it))
                }
            }

            marketplaceService?.callTool(toolName, arguments, originLabel(context))?.let {
                return finish(marketplaceToolResult(it))
            }

            automationService?.callTool(toolName, arguments, context)?.let {
                return finish(it)
            }

            dashboardService?.callTool(toolName, arguments)?.let {
                return finish(it)
            }

            planService?.callTool(toolName, arguments, context)?.let {
                return finish(it)
            }

            projectPackageDebugService?.callTool(toolName, arguments)?.let {
                return finish(it)
            }

            workflowAuthoringService?.callTool(toolName, arguments, originLabel(context))?.let {
                return finish(authoringToolResult(it))
            }

            workerSourceService?.callTool(toolName, arguments, originLabel(context))?.let {
                return finish(workerSourceToolResult(it))
            }

            // Run debug calls pass the fixed origin string instead of originLabel, together with
            // the raw client name.
            runDebugService?.callTool(toolName, arguments, originOf(context), context.clientName)?.let {
                return finish(runDebugToolResult(it))
            }
        } catch (e: CancellationException) {
            // Cancellation is logged as a warning without a stack trace and then rethrown. Nothing
            // discards the checkpoint, and its id appears in the log.
            logToolFailure(toolName, arguments, context, e, startedAt, manifest, true)
            throw e
        } catch (e: Throwable) {
            // Any other exception becomes an error result that keeps the checkpoint rather than
            // discarding it, because the service may already have changed state.
            logToolFailure(toolName, arguments, context, e, startedAt, manifest, false)
            return internalErrorResult(toolName, arguments, context, e, manifest)
        }

        // Reached only when every service returned null. The checkpoint made for the unknown tool
        // is discarded, and null tells the caller that the name was not handled. This path is not
        // recorded in the event buffer.
        checkpointHandler?.discardCheckpoint(manifest?.checkpointId)
        logToolNotFound(toolName, arguments, context, startedAt)
        return null
    }

    // Only presence is checked. A key holding JSON null counts as supplied, because the lookup
    // returns Kotlin null only for absent keys. Tools missing from the map have no required
    // arguments here. Example: san_reject called with only gateId returns [reason].
    private fun findMissingRequiredArguments(toolName: String, arguments: JsonObject): List<String> {
        val required = requiredArgumentsByTool[toolName] ?: return emptyList()
        return required.filter { argumentName -> arguments[argumentName] == null }
    }

    // Builds a multi-line log entry. The client, snapshot path and session lines appear only when
    // set, while the subject and project lines are always written. Only the first entry's snapshot
    // path is shown.
    private fun checkpointMessage(
        manifest: IpekAgentCheckpointManifest,
        toolName: String,
    ): String = buildString {
        append("Created Agent Control checkpoint ")
        append(manifest.checkpointId)
        append(" before ")
        append(toolName)
        manifest.actorClientName?.let {
            appendLine()
            append("client=")
            append(it)
        }
        manifest.summary.let {
            appendLine()
            append("subject=")
            append(it)
        }
        manifest.entries.firstOrNull()?.snapshotPath?.let {
            appendLine()
            append("targetFilePath=")
            append(it)
        }
        manifest.actorThreadId?.let {
            appendLine()
            append("sessionId=")
            append(it)
        }
        manifest.projectId.let {
            appendLine()
            append("projectPath=")
            append(it)
        }
    }

    // A blank or missing client name falls back to "agent"; for example, "  " gives "agent".
    private fun originLabel(context: IpekActorContext): String =
        context.clientName?.takeIf { it.isNotBlank() } ?: "agent"

    private fun originOf(context: IpekActorContext): String =
        "agent-control-tool"

    // Adds these fields to the usual call fields: the duration, an error code that separates
    // cancellation from other exceptions, the exception's qualified type, a message capped at 700
    // characters, and the retained checkpoint id.
    private fun logToolFailure(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
        error: Throwable,
        startedAtNanos: Long,
        checkpoint: IpekAgentCheckpointManifest?,
        cancelledInTool: Boolean,
    ) {
        // Converts nanoseconds to milliseconds by integer division, e.g. 2,499,999 ns becomes 2
        // ms.
        val durationMs = (System.nanoTime() - startedAtNanos) / 1_000_000
        val fields = buildLogContext(toolName, arguments, context).toMutableMap().apply {
            put("durationMs", durationMs.toString())
            put("errorCode", if (cancelledInTool) "cancelled_in_tool" else "uncaught_tool_exception")
            put("errorType", error::class.qualifiedName ?: "Throwable")
            error.message?.let { put("message", truncate(it, 700)) }
            checkpoint?.let { put("checkpointRetained", it.checkpointId) }
        }
        // Cancellation is logged at warn without the throwable. Other exceptions are logged at
        // error with their stack trace.
        if (cancelledInTool) {
            logger.warn { "Tool call failed $fields" }
        } else {
            logger.error(error) { "Tool call failed $fields" }
        }
    }

    private fun internalErrorResult(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
        error: Throwable,
        checkpoint: IpekAgentCheckpointManifest?,
    ): ControlToolResult {
        // Falls back to the simple class name when the exception has no message, and to an empty
        // string when that is also absent. The result is capped at 700 characters plus a
        // truncation marker.
        val message = truncate(error.message ?: error::class.simpleName ?: "", 700)
        val text = "Nimbus tool $toolName hit an internal error after dispatch: $message\n\n" +
            "The tool's core action may have ALREADY completed before this internal error (for example a run started, a build finished, or a patch was saved). Do not blindly retry mutating calls: verify current state first with a read tool such as get_run_status, get_worker_build_status, get_worker_source, or get_workflow_design, and only retry if the action truly did not happen. Dashboard mutations should be verified with get_dashboard_source or get_dashboard_declaration."
        val structured = buildJsonObject {
            put("ok", false)
            put("errorCode", "uncaught_tool_exception")
            put("toolName", toolName)
            put("errorType", error::class.qualifiedName ?: "Throwable")
            put("message", message)
            // Always true on this path, because the exception may arise after the service has
            // acted. It tells the agent to verify state before retrying.
            put("mutationMayHaveCompleted", true)
            put("recommendedAction", "Verify current state with a read tool before retrying this mutation.")
            // The retained checkpoint id is passed on, so the state saved before the call can
            // still be located if the partial mutation was wrong.
            checkpoint?.let { put("checkpointRetained", it.checkpointId) }
            // diagnostics repeats the redacted log fields, so the agent sees the same context that
            // was logged.
            put("diagnostics", toLogJsonObject(toolName, arguments, context))
        }
        return ControlToolResult(text, structured, true)
    }

    // Public resource read that honours the captured project. When the project's session is gone,
    // it returns an error payload as resource text instead of null.
    suspend fun readScopedResource(
        uri: String,
        context: IpekActorContext,
    ): ControlResourceReadResult? {
        // As with calls, a missing session factory leaves session null, so any read that carries a
        // projectId reports project_session_unavailable.
        val session = projectSessions?.findSession(context.projectId)
        if (context.projectId != null && session == null) {
            return ControlResourceReadResult(
                uri = uri,
                text = buildJsonObject {
                    put("ok", false)
                    put("errorCode", "project_session_unavailable")
                    put("projectId", context.projectId)
                }.toString(),
            )
        }
        // A null scoped result falls through to the unscoped read below only when no project is
        // captured, so a project-scoped read never comes from another project's session.
        if (projectSessions != null) {
            val scoped = projectSessions.withSession(session) {
                readResourceFromServices(uri)
            }
            if (scoped != null || context.projectId != null) return scoped
        }
        return readResourceFromServices(uri)
    }

    // Services are asked in a fixed order and the first non-null answer wins. The checkpoint
    // handler comes last, and its answer, possibly null, is returned directly. The context
    // resource is converted with asText, while the others expose text directly.
    private suspend fun readResourceFromServices(uri: String): ControlResourceReadResult? {
        val contextResource = contextService.readResource(uri)
        if (contextResource != null) return ControlResourceReadResult(uri, contextResource.asText())
        val projectResource = projectService?.readResource(uri)
        if (projectResource != null) return ControlResourceReadResult(uri, projectResource.text)
        val workflowResource = workflowAuthoringService?.readResource(uri)
        if (workflowResource != null) return ControlResourceReadResult(uri, workflowResource.text)
        val workerResource = workerSourceService?.readResource(uri)
        if (workerResource != null) return ControlResourceReadResult(uri, workerResource.text)
        val runDebugResource = runDebugService?.readResource(uri)
        if (runDebugResource != null) return ControlResourceReadResult(uri, runDebugResource.text)
        return checkpointHandler?.readCheckpointResource(uri)
    }

    // Builds the tools/list entry. A missing input schema is replaced by a permissive object
    // schema, and the output schema is dropped when omitOutputSchema is set. All four hints are
    // always written, and the title is repeated inside annotations.
    fun toMcpToolJson(tool: IpekMcpToolDefinition): JsonObject {
        val displayTitle = tool.title ?: IpekMcpAgentGuide.titleFor(tool.name)
        return buildJsonObject {
            put("name", tool.name)
            put("title", displayTitle)
            put("description", tool.description)
            put("inputSchema", tool.inputSchema ?: anyObjectSchema())
            val outputSchema = tool.outputSchema
            if (!omitOutputSchema && outputSchema != null) put("outputSchema", outputSchema)
            put(
                "annotations",
                buildJsonObject {
                    put("title", displayTitle)
                    put("readOnlyHint", tool.readOnlyHint)
                    put("destructiveHint", tool.destructiveHint)
                    put("idempotentHint", tool.idempotentHint)
                    put("openWorldHint", tool.openWorldHint)
                },
            )
        }
    }

    // Compact form used in search results. The input schema appears only on request, the output
    // schema only when both flags are set, and annotations only for true read-only or destructive
    // flags. Example: a read-only tool gets annotations {readOnly: true} and no destructive key.
    private fun toToolSummaryJson(
        tool: IpekMcpToolDefinition,
        includeSchema: Boolean,
        includeOutputSchema: Boolean,
    ): JsonObject {
        val displayTitle = tool.title ?: IpekMcpAgentGuide.titleFor(tool.name)
        return buildJsonObject {
            put("name", tool.name)
            put("title", displayTitle)
            put("description", tool.description)
            put("category", IpekMcpAgentGuide.categoryFor(tool.name))
            put("schemaIncluded", includeSchema)
            if (includeSchema) {
                put("inputSchema", tool.inputSchema ?: anyObjectSchema())
                val outputSchema = tool.outputSchema
                if (includeOutputSchema && outputSchema != null) put("outputSchema", outputSchema)
            }
            if (tool.readOnlyHint || tool.destructiveHint) {
                put(
                    "annotations",
                    buildJsonObject {
                        if (tool.readOnlyHint) put("readOnly", true)
                        if (tool.destructiveHint) put("destructive", true)
                    },
                )
            }
        }
    }

    // The exception message, when present, is passed to the agent unchanged; otherwise a generic
    // checkpoint message is used. The tool has not run at this point.
    private fun buildCheckpointFailureResult(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
        error: Throwable,
    ): ControlToolResult {
        val message = error.message ?: "Ipek could not create the required safety checkpoint."
        val structured = buildJsonObject {
            put("ok", false)
            put("errorCode", "checkpoint_failed")
            put("message", message)
            put("toolName", toolName)
            put("errorType", error::class.simpleName ?: "Throwable")
            put("diagnostics", toLogJsonObject(toolName, arguments, context))
        }
        return ControlToolResult(
            text = message,
            structuredContent = structured,
            isError = true,
        )
    }

    // Turns a checkpoint safety gate into a paused result that asks the user for approval and
    // carries fields describing the flagged entry.
    private fun buildApprovalRequiredResult(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
        gate: AgentCheckpointSafetyException,
    ): ControlToolResult {
        val issue = gate.issue
        // Only the dashboard_source entry kind is treated as dashboard source; every other entry
        // kind gets the worker-source override path.
        val dashboardSource = when (issue.entryKind) {
            "dashboard_source" -> true
            else -> false
        }
        val retryInstruction = if (dashboardSource) {
            "Remove the probable credential from Dashboard.kt, declare it as a secret dashboard parameter, then retry. Dashboard source mutations cannot bypass this checkpoint safety check."
        } else {
            "After explicit user approval, retry the exact same ${toolName} call with checkpointOverride=skip_worker_source_snapshot and confirmCheckpointOverride=true. This continues without a worker-source checkpoint."
        }
        val message = buildString {
            append(issue.message)
            append(" Ipek paused so the user can decide.")
        }
        val structured = buildJsonObject {
            put("ok", false)
            put("errorCode", "checkpoint_safety_approval_required")
            put("toolName", toolName)
            put("message", message)
            put("reason", issue.reason)
            put("entryKind", issue.entryKind)
            put("sourceId", issue.sourceId)
            issue.path?.let { put("path", it) }
            issue.lineNumber?.let { put("lineNumber", it) }
            issue.credentialCategory?.let { put("credentialCategory", it) }
            issue.sizeBytes?.let { put("sizeBytes", it) }
            // The permission fields follow the shape of permissionDeniedResult but list no setting
            // ids, because approval is given in chat.
            put("settingsPath", "Chat approval")
            put("requiredPermissions", buildJsonArray { })
            put("requiredPermissionLabels", buildJsonArray {
                add(JsonPrimitive("one-time checkpoint safety approval"))
            })
            // The override pair written here is exactly what isCheckpointOverrideConfirmed accepts
            // on a retry. Dashboard sources get no override pair.
            if (!dashboardSource) {
                put("checkpointOverride", buildJsonObject {
                    put("checkpointOverride", JsonPrimitive("skip_worker_source_snapshot"))
                    put("confirmCheckpointOverride", JsonPrimitive(true))
                })
                put("unsafeAction", "Continue once without a worker-source checkpoint for this tool call.")
            }
            put(
                "recommendedAction",
                if (dashboardSource) {
                    "Move credentials into secret dashboard parameters."
                } else {
                    "Move credentials into password parameters with empty defaults when possible."
                },
            )
            put("retryInstruction", retryInstruction)
            put("diagnostics", toLogJsonObject(toolName, arguments, context))
        }
        return ControlToolResult(
            text = "$message\n\n$retryInstruction",
            structuredContent = structured,
            isError = true,
        )
    }

    // Adds a warning to a successful result whose checkpoint was skipped by a confirmed override.
    // Object content gains a checkpointSkipped key, which replaces any existing key of that name.
    // Any other content is wrapped as {result: ..., checkpointSkipped: ...}.
    private fun withSkippedCheckpointWarning(result: ControlToolResult): ControlToolResult {
        val warning = "Worker-source checkpoint skipped by explicit one-time user approval. This action cannot be restored from a worker-source checkpoint if the source edit is wrong."
        val structured = buildJsonObject {
            put("skipped", true)
            put("reason", "skip_worker_source_snapshot")
            put("message", warning)
        }
        val mergedStructured = when (val existing = result.structuredContent) {
            is JsonObject -> JsonObject(existing + mapOf("checkpointSkipped" to structured))
            else -> buildJsonObject {
                put("result", existing)
                put("checkpointSkipped", structured)
            }
        }
        return result.copy(
            text = "${result.text}\n\nCheckpoint warning: $warning",
            structuredContent = mergedStructured,
        )
    }

    // Both arguments are needed. checkpointOverride must be non-blank and equal
    // skip_worker_source_snapshot, and confirmCheckpointOverride must be a primitive that reads as
    // boolean true. Example: an override with no confirmation returns false.
    private fun isCheckpointOverrideConfirmed(arguments: JsonObject): Boolean {
        val override = arguments.getNonBlankString("checkpointOverride") ?: return false
        if (override != "skip_worker_source_snapshot") return false
        val confirmation = arguments["confirmCheckpointOverride"] as? JsonPrimitive
        return confirmation?.booleanOrNull == true
    }

    private fun logToolCallStarted(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
    ) {
        logger.info {
            dispatchMessage(toolName, arguments, context)
        }
    }

    // Logs the result with its error code, message and structured key names added. Errors are
    // logged at warn and successes at info. When the structured content has no message, the full
    // result text is used, capped at 700 characters after redaction.
    private fun logToolCallFinished(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
        result: ControlToolResult,
        startNanos: Long,
    ) {
        val durationMs = (System.nanoTime() - startNanos) / 1_000_000
        val fields = buildLogContext(toolName, arguments, context).toMutableMap()
        fields["durationMs"] = durationMs.toString()
        fields["resultChars"] = result.text.length.toString()
        errorCodeOf(result)?.let { errorCode -> fields["errorCode"] = truncateAndRedact(errorCode) }
        messageOf(result)?.let { message -> fields["message"] = truncateAndRedact(message, maxLength = 700) }
        structuredKeysOf(result)?.let { keys -> fields["structuredKeys"] = truncateAndRedact(keys) }
        if (result.isError) {
            logger.warn {
                failedMessage(fields)
            }
        } else {
            logger.info {
                completedMessage(fields)
            }
        }
    }

    // Logs an unhandled tool name at warn with errorCode tool_not_found; there are no result
    // fields on this path.
    private fun logToolNotFound(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
        startNanos: Long,
    ) {
        val durationMs = (System.nanoTime() - startNanos) / 1_000_000
        val fields = buildLogContext(toolName, arguments, context).toMutableMap()
        fields["durationMs"] = durationMs.toString()
        fields["errorCode"] = "tool_not_found"
        logger.warn {
            notFoundMessage(fields)
        }
    }

    // Joins the fields as space-separated key=value pairs in the map's iteration order, e.g.
    // {tool=x, surface=mcp} gives "tool=x surface=mcp". buildLogContext inserts fields in a fixed
    // order, which the log line keeps.
    private fun joinLogFields(fields: Map<String, String>): String =
        fields.entries.joinToString(" ") { (key, value) -> "$key=$value" }

    // Turns the log fields into a JSON object of strings for the diagnostics key of error results.
    private fun toLogJsonObject(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
    ): JsonObject = buildJsonObject {
        buildLogContext(toolName, arguments, context).forEach { (key, value) ->
            put(key, value)
        }
    }

    // Collects the fields shared by all call logs and diagnostics. Argument values are not logged,
    // only the sorted key names and per-key sizes. The exception is the listed identifier-like
    // keys, whose values are redacted and capped at 320 characters.
    private fun buildLogContext(
        toolName: String,
        arguments: JsonObject,
        context: IpekActorContext,
    ): Map<String, String> = buildMap {
        put("tool", truncateAndRedact(toolName))
        put("surface", context.surfaceLabel())
        put("argumentKeys", arguments.keys.sorted().joinToString(",").ifBlank { "<none>" })
        arguments.formatArgumentSummary()?.let { put("argumentSizes", it) }
        context.projectId?.let { put("projectId", truncateAndRedact(it)) }
        context.threadId?.let { put("threadId", truncateAndRedact(it)) }
        context.clientName?.let { put("clientName", truncateAndRedact(it)) }
        putIfNotBlank("workflowId", arguments.getNonBlankString("workflowId"))
        putIfNotBlank("workerId", arguments.getNonBlankString("workerId"))
        // Some fields accept aliases, and the first non-blank value wins: workerTypeId then
        // workerPluginId; sourceId then pluginId then newPluginId; and, further down, path then
        // filePath.
        putIfNotBlank(
            "workerTypeId",
            arguments.getNonBlankString("workerTypeId")
                ?: arguments.getNonBlankString("workerPluginId"),
        )
        putIfNotBlank(
            "sourceId",
            arguments.getNonBlankString("sourceId")
                ?: arguments.getNonBlankString("pluginId")
                ?: arguments.getNonBlankString("newPluginId"),
        )
        putIfNotBlank("taskId", arguments.getNonBlankString("taskId"))
        putIfNotBlank("runId", arguments.getNonBlankString("runId"))
        putIfNotBlank("checkpointId", arguments.getNonBlankString("checkpointId"))
        putIfNotBlank("entryKind", arguments.getNonBlankString("entryKind"))
        putIfNotBlank("targetId", arguments.getNonBlankString("targetId"))
        putIfNotBlank(
            "path",
            arguments.getNonBlankString("path")
                ?: arguments.getNonBlankString("filePath"),
        )
        putIfNotBlank("responseView", arguments.getNonBlankString("responseView"))
        putIfNotBlank("mode", arguments.getNonBlankString("mode"))
    }

    // The value is flattened, redacted and capped before the blank check, so a value that becomes
    // blank after cleaning is skipped.
    private fun MutableMap<String, String>.putIfNotBlank(key: String, value: String?) {
        val cleanValue = value?.let(::truncateAndRedact)
        if (!cleanValue.isNullOrBlank()) {
            put(key, cleanValue)
        }
    }

    // Reads errorCode only from object structured content that holds a primitive value; anything
    // else yields null and no log field.
    private fun errorCodeOf(result: ControlToolResult): String? =
        (result.structuredContent as? JsonObject)?.getPrimitiveContent("errorCode")

    // Prefers the structured message; without one, the whole result text is used.
    private fun messageOf(result: ControlToolResult): String? =
        (result.structuredContent as? JsonObject)?.getPrimitiveContent("message")
            ?: result.text

    // Only the key names are logged, in sorted order, never their values. Non-object content logs
    // no keys.
    private fun structuredKeysOf(result: ControlToolResult): String? {
        val obj = result.structuredContent as? JsonObject ?: return null
        return obj.keys.sorted().joinToString(",")
    }

    // Blank strings count as absent; for example, "  " returns null.
    private fun JsonObject.getNonBlankString(key: String): String? =
        getPrimitiveContent(key)?.takeIf { it.isNotBlank() }

    // Objects, arrays and JSON null all yield null. Numbers and booleans yield their text, e.g. 42
    // gives "42".
    private fun JsonObject.getPrimitiveContent(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    // Example: {"name":"abc","n":42} gives "n:2,name:3". An empty object yields null, and long
    // summaries are capped at 320 characters after redaction.
    private fun JsonObject.formatArgumentSummary(): String? =
        entries
            .sortedBy { it.key }
            .joinToString(",") { (key, value) -> "$key:${value.argumentSize()}" }
            .takeIf { it.isNotBlank() }
            ?.let { truncateAndRedact(it, maxLength = 320) }

    // String and number primitives count their content length. JSON null has no content and counts
    // as the four-character text null. Objects and arrays count their serialized length, e.g.
    // {"x":1} counts 7.
    private fun JsonElement.argumentSize(): Int = when (this) {
        is JsonPrimitive -> contentOrNull?.length ?: toString().length
        else -> toString().length
    }

    // Wraps the value in double quotes when it is empty or contains whitespace.
    private fun String.quotedIfNeeded(): String {
        val sanitized = replace("\"", "'")
        return if (sanitized.any { it.isWhitespace() } || sanitized.isEmpty()) "\"$sanitized\"" else sanitized
    }

    // Flattens line breaks, masks sensitive values and caps the length for log output.
    private fun String.sanitizedForLog(maxLength: Int = 320): String {
        // Runs of carriage returns, newlines and tabs collapse to one space first, so these
        // characters do not split the log line. Redaction runs before capping, so the replacement
        // marker counts toward the length. Example: a 400-character value becomes its first 320
        // characters plus "...(truncated)".
        var sanitized = Regex("[\\r\\n\\t]+").replace(this, " ").trim()
        redactionPatterns.forEach { pattern ->
            sanitized = pattern.replace(sanitized, "[redacted]")
        }
        return if (sanitized.length > maxLength) sanitized.take(maxLength) + "...(truncated)" else sanitized
    }

    private fun IpekActorContext.surfaceLabel(): String = surfaceId()

    // The default cap is 320 characters; messages pass 700 instead.
    private fun truncateAndRedact(value: String, maxLength: Int = 320): String = value.sanitizedForLog(maxLength)

    // Caps the length only, with no flattening or redaction. It is used for exception messages in
    // failure logs and internal error results.
    private fun truncate(value: String, maxLength: Int): String =
        if (value.length > maxLength) value.take(maxLength) + "...(truncated)" else value

    // This is an exhaustive when over the channel enum, so a new channel will not compile until it
    // gets a label here.
    private fun IpekActorContext.surfaceId(): String = when (surface) {
        AgentControlChannel.EXTERNAL_MCP -> "mcp"
        AgentControlChannel.UI -> "ui"
    }

    // Scores a tool against the lowercased query. A blank query scores 1, so every tool survives
    // the positive-score filter; this happens when only a category or schemas are requested.
    private fun toolSearchScore(tool: IpekMcpToolDefinition, query: String, queryTerms: List<String>): Int {
        if (query.isBlank()) {
            return 1
        }
        val title = tool.title ?: IpekMcpAgentGuide.titleFor(tool.name)
        // The search text joins the name, title, description, all categories and the input
        // schema's JSON. It is lowercased with the root locale so results do not vary with the
        // system locale.
        val searchText = buildString {
            append(tool.name).append(' ').append(title).append(' ').append(tool.description).append(' ')
            append(toolCategories(tool).joinToString(" ")).append(' ')
            append(tool.inputSchema)
        }.lowercase(Locale.ROOT)
        // The whole query earns 100 for an exact name match, 40 if it is a substring of the name
        // and 20 if it appears anywhere in the search text. Each term adds 8 if it is in the name
        // and 3 if it is in the search text. Example: the query get_run_status scores
        // 100+40+20+8+3=171 against that tool. The query "run status" gets 8+3 for each term, 22
        // in all, when the text lacks the full phrase.
        var score = 0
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

    // A tool's categories are its guide category plus aliases: routing and automation tools also
    // count as workflow, and apply_workflow_patch also counts as routing. Example:
    // category=workflow also finds routing tools.
    private fun toolCategories(tool: IpekMcpToolDefinition): Set<String> = buildSet {
        val category = IpekMcpAgentGuide.categoryFor(tool.name)
        add(category)
        if (category == "routing" || category == "automation") {
            add("workflow")
        }
        if (tool.name == "apply_workflow_patch") {
            add("routing")
        }
    }

    // Each required permission yields an MCP id for the structured requiredPermissions and a
    // settings label for the human-readable list. The enable-and-retry sentence is added only when
    // the decision names at least one permission.
    private fun permissionDeniedResult(
        toolName: String,
        decision: IpekMcpPermissionDecision,
        context: IpekActorContext,
    ): ControlToolResult {
        val requiredPermissionLabels = decision.requiredPermissions.map { permission ->
            permission.mcpId()
        }
        val requiredPermissionSettingsLabels = decision.requiredPermissions.map { permission ->
            permission.settingsLabel()
        }
        // The same path appears in the text and in settingsPath, so both forms point the user to
        // one place.
        val settingsPath = "Settings › AI connection › What your AI may do"
        val safeMessage = buildString {
            append(decision.message)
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

    // Context results are encoded directly, with no rendering fallback, and isError is the inverse
    // of the result's ok flag.
    private fun contextToolResult(result: IpekMcpContextResult): ControlToolResult =
        ControlToolResult(
            text = result.asText(),
            structuredContent = json.encodeToJsonElement(
                serializer = IpekMcpContextResult.serializer(),
                value = result,
            ),
            isError = !result.ok,
        )

    // Each service result goes through renderToolResult with its own builders for text, JSON and
    // the compact fallback. isError comes from the service result, not from rendering.
    private fun datastoreToolResult(result: IpekMcpDatastoreToolCallResult): ControlToolResult =
        renderToolResult(
            text = { datastoreResultText(result) },
            structuredContent = { datastoreResultJson(result) },
            errorStructuredContent = { error -> datastoreFailure(result, error) },
            isError = result.isError,
        )

    private fun projectToolResult(result: IpekMcpProjectToolCallResult): ControlToolResult =
        renderToolResult(
            text = { projectResultText(result) },
            structuredContent = { projectResultJson(result) },
            errorStructuredContent = { error -> projectFailure(result, error) },
            isError = result.isError,
        )

    private fun marketplaceToolResult(result: IpekMcpMarketplaceToolCallResult): ControlToolResult =
        renderToolResult(
            text = { marketplaceResultText(result) },
            structuredContent = { marketplaceResultJson(result) },
            errorStructuredContent = { error -> marketplaceFailure(result, error) },
            isError = result.isError,
        )

    // The authoring, worker source and run debug fallbacks use the extension builders below, which
    // add the same compaction fields as the datastore, project and marketplace ones.
    private fun authoringToolResult(result: IpekMcpAuthoringToolCallResult): ControlToolResult =
        renderToolResult(
            text = { authoringResultText(result) },
            structuredContent = { authoringResultJson(result) },
            errorStructuredContent = { error -> authoringFailure(result, error) },
            isError = result.isError,
        )

    private fun workerSourceToolResult(result: IpekMcpWorkerSourceToolCallResult): ControlToolResult =
        renderToolResult(
            text = { workerSourceResultText(result) },
            structuredContent = { workerSourceResultJson(result) },
            errorStructuredContent = { error -> workerSourceFailure(result, error) },
            isError = result.isError,
        )

    private fun runDebugToolResult(result: IpekMcpRunDebugToolCallResult): ControlToolResult =
        renderToolResult(
            text = { runDebugResultText(result) },
            structuredContent = { runDebugResultJson(result) },
            errorStructuredContent = { error -> runDebugFailure(result, error) },
            isError = result.isError,
        )

    // Renders text and structured content separately so a failure in one still yields a usable result.
    private fun renderToolResult(
        text: () -> String,
        structuredContent: () -> JsonElement,
        errorStructuredContent: (Throwable) -> JsonObject,
        isError: Boolean,
    ): ControlToolResult {
        // Holds whichever rendering step failed last. If both steps fail, the structured error is
        // the one kept, but both fallbacks are still used.
        var renderingError: Throwable? = null
        val renderedText = runCatching { text() }.getOrElse { error ->
            renderingError = error
            "Ipek completed the tool call, but rendering the text summary failed. Refresh the relevant resource/tool for current state."
        }
        val renderedStructuredContent = runCatching { structuredContent() }.getOrElse { error ->
            renderingError = error
            // The fallback payload receives the same error, so the agent sees why the structured
            // content was compacted.
            errorStructuredContent(error)
        }
        // A rendering failure in either step, even in the structured content alone, appends the
        // compaction note to the text.
        return ControlToolResult(
            text = if (renderingError == null) {
                renderedText
            } else {
                renderedText +
                    "\n\nNote: full tool result rendering was compacted; refresh the relevant read tool for complete state."
            },
            structuredContent = renderedStructuredContent,
            isError = isError,
        )
    }

    // Compact payload for an authoring result: the shared fields plus ids, revisions, dryRun and a
    // template count.
    private fun IpekMcpAuthoringResult.fallbackStructuredContent(throwable: Throwable): JsonObject =
        buildCompactedPayload(
            ok = ok,
            message = message,
            errorCode = errorCode,
            throwable = throwable,
        ) { builder ->
            putAuthoringDetails(this, builder)
        }

    private fun IpekMcpWorkerSourceResult.fallbackStructuredContent(throwable: Throwable): JsonObject =
        buildCompactedPayload(
            ok = ok,
            message = message,
            errorCode = errorCode,
            throwable = throwable,
        ) { builder ->
            putWorkerSourceDetails(this, builder)
        }

    private fun IpekMcpRunDebugResult.fallbackStructuredContent(throwable: Throwable): JsonObject =
        buildCompactedPayload(
            ok = ok,
            message = message,
            errorCode = errorCode,
            throwable = throwable,
        ) { builder ->
            putRunDebugDetails(this, builder)
        }

    // Shared compact payload: the result's ok, message and optional errorCode, a
    // structured_content_compacted warning and the rendering error, then service fields added last
    // by propertiesBuilder. The rendering error falls back to the simple class name, or to an
    // empty string when that is missing too.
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
        put("renderingError", throwable.message ?: throwable::class.simpleName.orEmpty())
        propertiesBuilder(this)
    }

    // Permissive input schema for tools that have none: any object, with any extra properties.
    private fun anyObjectSchema(): JsonObject = buildJsonObject {
        put("type", "object")
        put("additionalProperties", true)
    }

    /** Stores the checkpoint, attaches it to the result, records the result and logs completion. */
    private suspend fun dispatchWithCheckpoint(
        manifest: IpekAgentCheckpointManifest?,
        arguments: JsonObject,
        toolName: String,
        context: IpekActorContext,
        startNanos: Long,
        result: ControlToolResult
    ): ControlToolResult {
        // discardUnchangedCheckpoint returns the manifest to keep, which may be null, and
        // attachCheckpointToResult then adds it to the result. Without a handler the result passes
        // through unchanged.
        val savedManifest = manifest?.let { checkpointHandler?.discardUnchangedCheckpoint(it) }
        val resultWithCheckpoint = checkpointHandler?.attachCheckpointToResult(result, savedManifest) ?: result
        // The skipped-checkpoint warning is added only to successful results whose arguments carry
        // a confirmed override; error results keep their content.
        val checkpoint = if (resultWithCheckpoint.isError || !isCheckpointOverrideConfirmed(arguments)) resultWithCheckpoint else withSkippedCheckpointWarning(resultWithCheckpoint)
        // The buffer's return value, not the input, becomes the final result, so logging and the
        // caller see what the buffer returned.
        val finalResult = eventBuffer.recordToolResult(toolName, checkpoint, context)
        logToolCallFinished(toolName, arguments, context, finalResult, startNanos)
        return finalResult
    }

    private fun cancelledMessage(context: Map<String, String>): String = "[AgentControl] TOOL cancelled_in_tool ${joinLogFields(context)}"
    private fun uncaughtExceptionMessage(context: Map<String, String>): String = "[AgentControl] TOOL uncaught_exception ${joinLogFields(context)}"
    // Every log message starts with the same prefix followed by an event word, so log filters can
    // match on dispatch, completed, failed or not_found.
    private fun dispatchMessage(name: String, arguments: JsonObject, context: IpekActorContext): String = "[AgentControl] TOOL dispatch ${joinLogFields(buildLogContext(name, arguments, context))}"
    private fun failedMessage(context: Map<String, String>): String = "[AgentControl] TOOL failed ${joinLogFields(context)}"
    private fun completedMessage(context: Map<String, String>): String = "[AgentControl] TOOL completed ${joinLogFields(context)}"
    private fun notFoundMessage(context: Map<String, String>): String = "[AgentControl] TOOL not_found ${joinLogFields(context)}"

    private fun formatJsonField(entry: Map.Entry<String, JsonElement>): CharSequence =
        entry.key + ":" + entry.value.argumentSize()

    private fun formatLogField(entry: Map.Entry<String, String>): CharSequence =
        entry.key + "=" + entry.value.quotedIfNeeded()

    // Datastore text comes from the inner result, whereas the other text builders call asText on
    // the call result itself.
    private fun datastoreResultText(result: IpekMcpDatastoreToolCallResult): String = result.result.asText()

    private fun datastoreResultJson(result: IpekMcpDatastoreToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpDatastoreResult.serializer(), result.result)

    private fun datastoreFailure(result: IpekMcpDatastoreToolCallResult, error: Throwable): JsonObject =
        buildCompactedPayload(result.result.ok, result.result.message, result.result.errorCode, error) { putDatastoreDetails(result, it) }

    // The fallback keeps the table and row counts, the destructive flag, the revisions and the
    // plan token, but no table or row contents.
    private fun putDatastoreDetails(result: IpekMcpDatastoreToolCallResult, builder: JsonObjectBuilder) {
        builder.put("tableCount", result.result.tables.size)
        builder.put("rowCount", result.result.rowCount)
        builder.put("destructive", result.result.destructive)
        result.result.dataRevision?.let { builder.put("dataRevision", it) }
        result.result.schemaRevision?.let { builder.put("schemaRevision", it) }
        result.result.planToken?.let { builder.put("planToken", it) }
    }

    private fun projectResultText(result: IpekMcpProjectToolCallResult): String = result.asText()

    private fun projectResultJson(result: IpekMcpProjectToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpProjectResult.serializer(), result.result)

    private fun projectFailure(result: IpekMcpProjectToolCallResult, error: Throwable): JsonObject =
        buildCompactedPayload(result.result.ok, result.result.message, result.result.errorCode, error) { putProjectDetails(result, it) }

    // Keeps the current project id, when set, and the number of projects.
    private fun putProjectDetails(result: IpekMcpProjectToolCallResult, builder: JsonObjectBuilder) {
        result.result.currentProjectId?.let { builder.put("currentProjectId", it) }
        builder.put("projectCount", result.result.projects.size)
    }

    private fun marketplaceResultText(result: IpekMcpMarketplaceToolCallResult): String = result.asText()

    private fun marketplaceResultJson(result: IpekMcpMarketplaceToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpMarketplaceResult.serializer(), result.result)

    private fun marketplaceFailure(result: IpekMcpMarketplaceToolCallResult, error: Throwable): JsonObject =
        buildCompactedPayload(result.result.ok, result.result.message, result.result.errorCode, error) { putMarketplaceDetails(result, it) }

    // Keeps only the item count.
    private fun putMarketplaceDetails(result: IpekMcpMarketplaceToolCallResult, builder: JsonObjectBuilder) {
        builder.put("itemCount", result.result.items.size)
    }

    private fun authoringResultText(result: IpekMcpAuthoringToolCallResult): String = result.asText()

    private fun authoringResultJson(result: IpekMcpAuthoringToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpAuthoringResult.serializer(), result.result)

    private fun authoringFailure(result: IpekMcpAuthoringToolCallResult, error: Throwable): JsonObject =
        result.result.fallbackStructuredContent(error)

    private fun workerSourceResultText(result: IpekMcpWorkerSourceToolCallResult): String = result.asText()

    private fun workerSourceResultJson(result: IpekMcpWorkerSourceToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpWorkerSourceResult.serializer(), result.result)

    private fun workerSourceFailure(result: IpekMcpWorkerSourceToolCallResult, error: Throwable): JsonObject =
        result.result.fallbackStructuredContent(error)

    private fun runDebugResultText(result: IpekMcpRunDebugToolCallResult): String = result.asText()

    private fun runDebugResultJson(result: IpekMcpRunDebugToolCallResult): JsonElement =
        json.encodeToJsonElement(IpekMcpRunDebugResult.serializer(), result.result)

    private fun runDebugFailure(result: IpekMcpRunDebugToolCallResult, error: Throwable): JsonObject =
        result.result.fallbackStructuredContent(error)

    // templateCount is written only when templates exist, while dryRun is always written.
    private fun putAuthoringDetails(result: IpekMcpAuthoringResult, builder: JsonObjectBuilder) {
        result.workflowId?.let { builder.put("workflowId", it) }
        result.workerId?.let { builder.put("workerId", it) }
        result.workflowRevision?.let { builder.put("workflowRevision", it) }
        result.previewWorkflowRevision?.let { builder.put("previewWorkflowRevision", it) }
        builder.put("dryRun", result.dryRun)
        if (result.templates.isNotEmpty()) {
            builder.put("templateCount", result.templates.size)
        }
    }

    // Only the build environment's ready flag is kept. The task summary becomes a nested task
    // object, with its version and runtime worker type included only when set.
    private fun putWorkerSourceDetails(result: IpekMcpWorkerSourceResult, builder: JsonObjectBuilder) {
        result.sourceId?.let { builder.put("sourceId", it) }
        result.pluginId?.let { builder.put("pluginId", it) }
        result.displayName?.let { builder.put("displayName", it) }
        result.path?.let { builder.put("path", it) }
        result.contentHash?.let { builder.put("contentHash", it) }
        result.expectedHash?.let { builder.put("expectedHash", it) }
        result.buildEnvironment?.let { environment -> builder.put("buildEnvironmentReady", environment.ready) }
        result.task?.let { summary ->
            builder.putJsonObject("task") {
                put("taskId", summary.taskId)
                put("operation", summary.operation)
                put("sourceId", summary.sourceId)
                put("status", summary.status)
                summary.versionNumber?.let { put("versionNumber", it) }
                summary.runtimeWorkerTypeId?.let { put("runtimeWorkerTypeId", it) }
            }
        }
    }

    // Keeps the run identifiers and status, plus a nested task object whose run id and path appear
    // only when set.
    private fun putRunDebugDetails(result: IpekMcpRunDebugResult, builder: JsonObjectBuilder) {
        result.workflowId?.let { builder.put("workflowId", it) }
        result.workflowName?.let { builder.put("workflowName", it) }
        result.runId?.let { builder.put("runId", it) }
        result.runPath?.let { builder.put("runPath", it) }
        result.status?.let { builder.put("status", it) }
        result.task?.let { summary ->
            builder.putJsonObject("task") {
                put("taskId", summary.taskId)
                put("workflowId", summary.workflowId)
                put("status", summary.status)
                summary.runId?.let { put("runId", it) }
                summary.runPath?.let { put("runPath", it) }
            }
        }
    }

    companion object {
        private val logger = KotlinLogging.logger("IpekAI")

        private val routingToolNames = setOf(
            "route",
            "routing",
            "add_route",
            "update_route",
            "remove_control",
            "connect_control",
            "disconnect_control",
            "set_exclusive_input_group",
            "remove_exclusive_input_group",
        )

        /**
         * Applied in order by sanitizedForLog, and each match is replaced by [redacted]. The
         * patterns cover bearer-style tokens, values that start with certain key prefixes, and
         * key=value or key: value pairs whose key names a credential; for that last pattern the
         * whole match, key name included, is replaced. The first and third patterns ignore case.
         */
        private val redactionPatterns = listOf(
            Regex("""(?i)\bBearer\s+[A-Za-z0-9._~+/=-]{8,}\b"""),
            Regex("""\b(?:sk-ant|sk-proj|sk|ghp|xoxb|xoxp|AIza)[A-Za-z0-9._~+/=-]{8,}\b"""),
            Regex("""(?i)\b(?:api[_-]?key|apikey|access[_-]?token|refresh[_-]?token|client[_-]?secret|private[_-]?key|password|secret|token|authorization)\b\s*[:=]\s*["']?[A-Za-z0-9._~+/=:-]{8,}"""),
        )

        @JvmField
        val json = Json {
            ignoreUnknownKeys = false
            encodeDefaults = true
            prettyPrint = false
        }

        /**
         * Static templates that resourceTemplates() filters: the worker-source and worker-task
         * templates need the worker source service, and the workflow and run-task templates need
         * the run debug service.
         */
        private val resourceTemplates = listOf(
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://worker-source/{sourceId}/files",
                name = "Worker source files",
                description = "File tree for an editable worker source. Use the exact sourceId returned by list_worker_sources.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://worker-source/{sourceId}/file/{path}",
                name = "Worker source text file",
                description = "One UTF-8 worker source file. Percent-encode sourceId and path segments.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://worker-source/{sourceId}/preview/code",
                name = "Worker source code preview",
                description = "Deterministic code summary for an editable worker source.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://worker-source/{sourceId}/preview/ui",
                name = "Worker source UI preview",
                description = "Parsed worker metadata, ports, parameters, and safety findings.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://worker-source/{sourceId}/tasks",
                name = "Worker build/install tasks",
                description = "Recent build/install task records for an exact editable worker source ID.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://worker-task/{taskId}",
                name = "Worker build/install task",
                description = "One worker build/install task by exact task ID.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://workflow/{workflowId}/runs",
                name = "Workflow runs",
                description = "Persisted run history for an exact workflow ID.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://workflow/{workflowId}/runs/{runId}",
                name = "Workflow run",
                description = "Persisted run manifest for exact workflow and run IDs.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://workflow/{workflowId}/runs/{runId}/logs",
                name = "Workflow run logs",
                description = "Persisted logs for exact workflow and run IDs.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://workflow/{workflowId}/tasks",
                name = "Workflow agent run tasks",
                description = "Active and recent agent-started run tasks for an exact workflow ID.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://agent/run-tasks/{taskId}",
                name = "Agent run task",
                description = "One agent-started run task by exact task ID.",
            ),
            IpekMcpResourceTemplateDefinition(
                uriTemplate = "ipek://mcp/run-tasks/{taskId}",
                name = "MCP run task (legacy alias)",
                description = "Legacy alias for one agent-started run task by exact task ID.",
            ),
        )

        /**
         * Read by findMissingRequiredArguments after the checkpoint is created. Names must match
         * argument keys exactly, including the snake_case keys, and only presence is checked, not
         * type or content.
         */
        private val requiredArgumentsByTool = mapOf(
            "ask_human" to listOf("question", "options"),
            "checkpoint/restore" to listOf("checkpointId"),
            "create_plan_step" to listOf("name"),
            "delete_project_agent_feedback" to listOf("id"),
            "delete_project_agent_request" to listOf("id"),
            "delete_project_datastore" to listOf("datastoreId"),
            "delete_project_datastore_schema" to listOf("datastoreId"),
            "delete_project_local_n8n_project_folder" to listOf("folderName"),
            "delete_project_local_n8n_template_project" to listOf("templateName"),
            "delete_project_state" to listOf("projectId"),
            "delete_schedule" to listOf("scheduleId"),
            "delete_webhook_registration" to listOf("webhookPath"),
            "delete_worker_source_folder" to listOf("folderName"),
            "ensure_project_datastore" to listOf("datastoreId"),
            "ensure_project_state" to listOf("projectId"),
            "execute_iixai_import" to listOf("packagePaths"),
            "execute_plan" to listOf("planId"),
            "generate_report" to listOf("type", "name", "nodes"),
            "get_execution_detail" to listOf("executionId"),
            "get_marketplace_package" to listOf("path"),
            "get_plan" to listOf("planId"),
            "get_project_datastore_row" to listOf("datastoreId", "rowId"),
            "get_project_state" to listOf("projectId", "key"),
            "get_webhook_delivery_history" to listOf("webhookPath"),
            "get_webhook_endpoint_metadata" to listOf("webhookPath"),
            "get_worker_source_folder" to listOf("folderName"),
            "inject_node_error" to listOf("executionId", "nodeId", "errorMessage"),
            "inspect_button_binding" to listOf("nodeId", "windowLabel"),
            "inspect_schedule" to listOf("scheduleId"),
            "inspect_schedule_definition" to listOf("scheduleId"),
            "mock_node_output" to listOf("executionId", "nodeId", "output"),
            "propose_iixai_import" to listOf("packagePaths"),
            "propose_marketplace_install" to listOf("path"),
            "request_san_approval" to listOf("gateId"),
            "san_approve" to listOf("gateId"),
            "san_reject" to listOf("gateId", "reason"),
            "set_simulation" to listOf("snapshotId", "mode"),
            "simulate_failure" to listOf("executionId", "nodeId", "errorType"),
            "simulate_http_response" to listOf("nodeId", "statusCode", "body"),
            "start_workflow" to listOf("workflowName", "workflowDefinition"),
            "update_plan_status" to listOf("planId", "status"),
            "update_project_agent_feedback" to listOf("id"),
            "update_project_agent_request" to listOf("id"),
            "update_project_state" to listOf("projectId", "key"),
            "update_schedule" to listOf("scheduleId", "name", "definition"),
            "upsert_project_agent_feedback" to listOf("execution_id", "artifact_target", "observation", "sent_message"),
            "upsert_project_agent_request" to listOf("execution_id", "question"),
            "upsert_project_datastore_row" to listOf("datastoreId", "encodedColumns"),
            "upsert_project_datastore_rows" to listOf("datastoreId", "encodedRows"),
            "upsert_project_datastore_schema" to listOf("datastoreId", "encodedColumns"),
            "upsert_project_local_n8n_project_folder" to listOf("folderName"),
            "upsert_project_local_n8n_template_project" to listOf("templateName"),
            "upsert_schedule" to listOf("name", "definition"),
            "upsert_webhook_endpoint" to listOf("webhookPath"),
            "upsert_worker_source_folder" to listOf("folderName"),
            "useru_iixai_execution_appointments" to listOf("action", "reason"),
            "useru_iixai_initial" to listOf("action", "reason"),
            "useru_iixai_request_actions" to listOf("action", "reason"),
            "validate_iixai_imports" to listOf("packagePaths"),
        )
    

    }
}
