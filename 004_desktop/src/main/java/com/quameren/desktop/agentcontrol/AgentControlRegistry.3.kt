package com.quameren.desktop.agentcontrol

import com.quameren.desktop.mcp.IpekMcpAgentGuide
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import com.quameren.desktop.mcp.IpekMcpProjectService
import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpToolDefinition
import com.quameren.desktop.mcp.IpekMcpWorkflowAuthoringService
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AgentControlRegistry(
    private val contextService: IpekMcpContextService,
    private val projectService: IpekMcpProjectService?,
    private val datastoreService: IpekMcpProjectDatastoreService?,
    private val workflowAuthoringService: IpekMcpWorkflowAuthoringService?,
    private val runDebugService: IpekMcpRunDebugService?,
    private val projectSessions: ProjectSessionManager?,
) {

    private fun buildCatalogResult(tools: List<IpekMcpToolDefinition>): ControlToolResult {
        // Discovery tools are added so the catalog lists them alongside the given tools, and they
        // count toward totalTools.
        val catalogTools = tools + IpekMcpAgentGuide.discoveryTools
        val byCategory = catalogTools.groupBy { IpekMcpAgentGuide.categoryFor(it.name) }
        // Categories named in categoryOrder come first, in that order, and only if they have
        // tools; any other categories follow alphabetically. For example, order [a, b, c] with
        // groups {c, z, a} gives [a, c, z].
        val orderedCategories = IpekMcpAgentGuide.categoryOrder.filter { byCategory.containsKey(it) } +
            byCategory.keys.filterNot { it in IpekMcpAgentGuide.categoryOrder }.sorted()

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
                append(names.joinToString(", ") { name -> withDiscoveryMarker(name) })
            }
            append('\n')
            append("Next: search an exact name for its schema, or call get_ipek_guide for how the parts fit together.")
        }

        return ControlToolResult(
            text = text,
            data = buildJsonObject {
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
                            // Core and discovery tools are left out here, so this list holds only
                            // the names that must be searched before calling them.
                            put("notInDefaultList", buildJsonArray {
                                names
                                    .filterNot { it in IpekMcpAgentGuide.coreToolNames }
                                    .filterNot { name -> IpekMcpAgentGuide.discoveryTools.any { it.name == name } }
                                    .forEach { add(JsonPrimitive(it)) }
                            })
                        })
                    }
                })
                // The catalog lists names only. The schemas come from a later search, so this
                // stays empty and schemasIncluded stays false.
                put("tools", JsonArray(emptyList()))
                put("schemasIncluded", false)
                put("nextAction", "Search an exact tool name, or pass category=<name> for one-line descriptions. For how the parts fit together, call get_ipek_guide.")
            },
        )
    }

    suspend fun handleCall(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
    ): ControlToolResult? = callWithSession(toolName, arguments, context)

    private suspend fun callWithSession(
        toolName: String,
        arguments: JsonObject,
        context: ToolCallContext,
    ): ControlToolResult? {
        // The start time is taken before the session lookup, so the logged duration includes it.
        val startedAt = System.nanoTime()
        val session = projectSessions?.findSession(context.projectId)
        // A call tied to a project whose session is gone fails with an error here, so the tool
        // never runs outside that project. A null projectId skips this check.
        if (context.projectId != null && session == null) {
            // The start and finish are still logged, so a rejected call shows up in the log like
            // any other call.
            logToolCallStarted(toolName, arguments, context)
            val result = ControlToolResult(
                text = "The project captured for this agent call is no longer available.",
                data = buildJsonObject {
                    put("ok", false)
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
            executeTool(toolName, arguments, context)
        }
        if (sessionResult != null) {
            return sessionResult
        }
        return executeTool(toolName, arguments, context)
    }

}
