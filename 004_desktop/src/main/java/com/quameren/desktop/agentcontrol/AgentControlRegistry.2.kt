package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpAgentGuide
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpMarketplaceService
import com.quameren.desktop.mcp.IpekMcpPlanService
import com.quameren.desktop.mcp.IpekMcpProjectPackageDebugService
import com.quameren.desktop.mcp.IpekMcpProjectService
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Only contextService and eventBuffer are required. Each absent optional service hides the
 * resource templates that depend on it.
 */
class AgentControlRegistry(
    private val contextService: IpekMcpContextService,
    private val projectService: IpekMcpProjectService? = null,
    private val workerSourceService: IpekMcpWorkerSourceService? = null,
    private val runDebugService: IpekMcpRunDebugService? = null,
    private val marketplaceService: IpekMcpMarketplaceService? = null,
    private val checkpointHandler: AgentCheckpointService? = null,
    private val planService: IpekMcpPlanService? = null,
    private val projectPackageDebugService: IpekMcpProjectPackageDebugService? = null,
    private val eventBuffer: EventBuffer,
) {
    /**
     * A template is advertised only when the service that serves its URI prefix is present.
     * Prefixes not listed here are always kept.
     */
    fun resourceTemplates(): List<ControlResourceTemplateSpec> =
        (resourceTemplates + checkpointHandler?.resourceTemplates().orEmpty())
            .filter { definition ->
                when {
                    definition.uriTemplate.startsWith("ipek://worker-source/") -> workerSourceService != null
                    definition.uriTemplate.startsWith("ipek://worker-task/") -> workerSourceService != null
                    definition.uriTemplate.startsWith("ipek://workflow/") -> runDebugService != null
                    definition.uriTemplate.startsWith("ipek://agent/run-tasks/") -> runDebugService != null
                    definition.uriTemplate.startsWith("ipek://mcp/run-tasks/") -> runDebugService != null
                    definition.uriTemplate.startsWith("ipek://agent/checkpoints/") -> checkpointHandler != null
                    else -> true
                }
            }
            .map { definition ->
                ControlResourceTemplateSpec(definition, ControlChannelSets.channels, emptySet())
            }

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

    fun renderPrompt(
        name: String,
        arguments: JsonObject,
    ): String? = IpekMcpAgentGuide.promptText(name, arguments)

    fun searchTools(arguments: JsonObject): ControlToolResult {
        val query = arguments["query"]?.jsonPrimitive?.contentOrNull.orEmpty().trim().lowercase()
        // A blank category or "all" means no category filter.
        val category = arguments["category"]?.jsonPrimitive?.contentOrNull
            ?.trim()
            ?.lowercase()
            ?.takeUnless { it.isBlank() || it == "all" }
        val includeCore = arguments["includeCore"]?.jsonPrimitive?.booleanOrNull ?: false
        val includeSchemas = arguments["includeSchemas"]?.jsonPrimitive?.booleanOrNull ?: false
        val includeOutputSchemas = arguments["includeOutputSchemas"]?.jsonPrimitive?.booleanOrNull ?: false
        // Missing or non-numeric limits fall back to 10, then clamp to 1..20; for example 0
        // becomes 1 and 50 becomes 20.
        val normalizedLimit = (arguments["limit"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: 10).coerceIn(1, 20)
        // A blank query yields no terms, because the empty piece from split is filtered out.
        val terms = query.split(Regex("\\s+")).filter { it.isNotBlank() }
        val definitions = listAllTools()

        // With no query, no category and no schema request, the full catalog is returned instead
        // of a search, so includeCore and limit have no effect here.
        if (query.isBlank() && category == null && !includeSchemas) return buildCatalogResult(definitions)

        // An exact tool name match wins over the ranked search.
        val tools = definitions
            .firstOrNull { it.name.equals(query, ignoreCase = true) }
            ?.takeIf { definition -> category == null || category in toolCategories(definition) }
            ?.let { listOf(it) }
            .orEmpty()
            .ifEmpty {
                // Tools that scoreTool maps to null are dropped. Ties on score go to the shorter
                // name, then to alphabetical order, so results are deterministic.
                definitions
                    .asSequence()
                    .filter { shouldKeepTool(includeCore, query, it) }
                    .filter { category?.let { candidate -> matchesCategory(candidate, this, it) } ?: true }
                    .mapNotNull { definition -> scoreTool(this, query, terms, definition) }
                    .sortedWith(
                        compareByDescending<Pair<IpekMcpToolDefinition, Int>> { it.second }
                            .thenBy { it.first.name.length }
                            .thenBy { it.first.name },
                    )
                    .take(normalizedLimit)
                    .map { it.first }
                    .toList()
            }
        // A single hit always carries its schema, so searching an exact tool name is enough to
        // load that tool's inputSchema.
        val schemasIncluded = includeSchemas || tools.size == 1
        val summary = if (tools.isEmpty()) {
            "No Ipek tools matched the discovery query. Broaden the query or choose another lifecycle category."
        } else {
            "Found ${tools.size} matching Ipek tool${if (tools.size == 1) "" else "s"}."
        }
        val structuredContent = buildJsonObject {
            put("ok", true)
            put("message", summary)
            put("tools", buildJsonArray {
                tools.forEach { add(toToolSummaryJson(it, schemasIncluded, includeOutputSchemas)) }
            })
            put("schemasIncluded", schemasIncluded)
            put("nextAction", if (schemasIncluded) {
                "Call call_ipek_tool with toolName and arguments matching the selected inputSchema."
            } else {
                "Repeat search_ipek_tools with the exact tool name (or includeSchemas=true and a low limit) to fetch its schema, then call call_ipek_tool."
            })
        }
        return ControlToolResult(
            text = buildString {
                appendLine(summary)
                // Each tool line carries its lifecycle category, so plain-text readers see the
                // same grouping as the category filter.
                tools.forEach { appendLine("- ${it.name} [${IpekMcpAgentGuide.categoryFor(it.name)}]: ${it.description}") }
                if (tools.isNotEmpty()) appendLine(
                    if (schemasIncluded) "Next: call_ipek_tool with the exact toolName and schema-compliant arguments."
                    else "Next: search the exact tool name to load its schema, then call call_ipek_tool.",
                )
            }.trim(),
            structuredContent = structuredContent,
            isError = false,
        )
    }

}
