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

/**
 * contextService is the only required source. Every other service is optional and, when null,
 * contributes no tools or resources.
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
    private val permissionsProvider: () -> IpekMcpPermissions = { allEnabledPermissions() },
    private val omitOutputSchema: Boolean = java.lang.Boolean.getBoolean("ipek.mcp.omitToolListOutputSchemas"),
) {
    // Each registry keeps its own buffer, so events recorded here are not shared with other
    // instances.
    private val eventBuffer = AgentEventBuffer()

    fun recordEvent(event: AgentToolCallEvent) = eventBuffer.record(event)

    // The order of concatenation is the order of the listing. Services left null add nothing, and
    // duplicate names across services are kept rather than merged.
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
            builtInToolSet.definitions()

    // Discovery tools are added to the candidates because listAllTools does not include them.
    fun suggestToolName(toolName: String): String? =
        closestIpekName(toolName, listAllTools().map { it.name } + IpekMcpAgentGuide.discoveryTools.map { it.name })

    fun listCoreTools(): List<IpekMcpToolDefinition> {
        // Maps each name to its position, e.g. ["a", "b"] becomes a=0, b=1. If a name repeats,
        // associate keeps its last index.
        val order = IpekMcpAgentGuide.coreToolOrder.withIndex().associate { (index, name) -> name to index }
        // Core tools missing from coreToolOrder get Int.MAX_VALUE and sort last. Because sortedBy
        // is stable, they keep their listAllTools order. Discovery tools are appended after
        // sorting, unfiltered, so they always come last.
        return listAllTools()
            .filter { it.name in IpekMcpAgentGuide.coreToolNames }
            .sortedBy { order.getOrDefault(it.name, Int.MAX_VALUE) } + IpekMcpAgentGuide.discoveryTools
    }

    // Only these five services expose resources. Each is offered on CONTROL_CHANNELS with no
    // input.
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
                channels = CONTROL_CHANNELS,
                input = emptySet(),
            )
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
         * Values shorter than 8 characters are never redacted. For example, "token=abcdefgh"
         * matches the third pattern but "token=abc" does not. Only the first and third patterns
         * ignore case.
         */
        private val redactionPatterns = listOf(
            Regex("""(?i)\bBearer\s+[A-Za-z0-9._~+/=-]{8,}\b"""),
            Regex("""\b(?:sk-ant|sk-proj|sk|ghp|xoxb|xoxp|AIza)[A-Za-z0-9._~+/=-]{8,}\b"""),
            Regex("""(?i)\b(?:api[_-]?key|apikey|access[_-]?token|refresh[_-]?token|client[_-]?secret|private[_-]?key|password|secret|token|authorization)\b\s*[:=]\s*["']?[A-Za-z0-9._~+/=:-]{8,}"""),
        )

        @JvmField
        val json = Json {
            // An unknown key makes decoding fail instead of being dropped.
            ignoreUnknownKeys = false
            // Properties equal to their defaults are still written, so encoded output always
            // carries every field.
            encodeDefaults = true
            prettyPrint = false
        }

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
    }
}
