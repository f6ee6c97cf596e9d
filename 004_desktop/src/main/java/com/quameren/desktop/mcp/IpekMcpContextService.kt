package com.quameren.desktop.mcp

import com.quameren.desktop.data.services.WorkerSdkDocs
import com.quameren.desktop.plan.ProjectOverviewStore
import com.quameren.desktop.redaction.DesignerFlowController
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.redaction.ReadOnlyToolRunner
import com.quameren.desktop.redaction.Redactor
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.io.BufferedReader
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

// Answers MCP tool and resource reads with project, workflow, guide and SDK context.
class IpekMcpContextService(
    private val readOnlyToolRunner: ReadOnlyToolRunner,
    private val projectPlanMemoryService: ProjectPlanStore,
    private val activityTracker: ProjectOverviewStore? = null,
    private val auditLog: IpekMcpAuditLog? = null,
    private val workerPluginPackageManager: WorkerPluginPackageManager? = null,
    private val marketplaceContextProvider: DesignerFlowController? = null,
    private val workerGenerationPromptBuilder: WorkerSdkDocs = WorkerSdkDocs(),
    private val redactor: Redactor = Redactor(),
) {
    /**
     * The bundled worker SDK source, loaded on first use; empty when the resource is missing.
     */
    private val workerSdkSource: KotlinSourceReference by lazy {
        // lazy synchronizes the first read, so the resource is loaded once even under concurrent
        // calls. use closes the stream, and a missing resource becomes an empty source instead of
        // an exception.
        val source =
            IpekMcpContextService::class.java
                .getResourceAsStream(WorkerSdkSourceResource)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
                .orEmpty()
        KotlinSourceReference(source)
    }

    /**
     * Document, patch, acknowledge, SDK and guide tools are checked before the kinds lookup. Any
     * other name missing from toolContextKinds returns null.
     */
    suspend fun readTool(name: String, arguments: JsonObject = JsonObject(emptyMap())): IpekMcpContextResult? {
        if (name == GetProjectDocumentToolName) {
            return readProjectDocument(arguments)
        }
        if (name == PatchProjectDocumentToolName) {
            return patchProjectDocument(arguments)
        }
        if (name == AcknowledgeProjectChangesToolName) {
            return acknowledgeProjectChanges(arguments)
        }
        // The worker SDK reference is static doc text, so it reads outside readKinds
        // like get_project_document above.
        if (name == WorkerSdkRulesToolName) {
            return readWorkerSdkReference(arguments)
        }
        if (name == IpekGuideToolName) {
            return readIpekGuide(arguments)
        }
        // The legacy name is answered but never listed, since only toolContextKinds keys are
        // listed. It is mapped before both the kinds lookup and nextActionsForTool, so both calls
        // see the current name.
        val contextName = if (name == LegacySelectedWorkflowToolName) SelectedWorkflowToolName else name
        val kinds = toolContextKinds[contextName] ?: return null
        return readKinds(kinds, nextActionsForTool(contextName))
    }

    suspend fun readResource(uri: String): IpekMcpContextResult? {
        // Both URIs return the same document read with default arguments.
        if (uri == ProjectPlanResourceUri || uri == ProjectDocumentResourceUri) {
            return readProjectDocument()
        }
        if (uri == McpAuditLogResourceUri) {
            return readMcpAuditLog()
        }
        // The whole reference in one read.
        if (uri == WorkerSdkRulesResourceUri) {
            // Asks for up to 200,000 characters, above the 80,000 MaxSdkToolChars, which the
            // resourceRead flag marks as a resource read.
            return readWorkerSdkReference(buildJsonObject { put("section", "full"); put("maxChars", MaxSdkReferenceChars); put("resourceRead", true) })
        }
        if (uri == IpekGuideResourceUri || uri.startsWith("$IpekGuideResourceUri/")) {
            val topic = uri.removePrefix("$IpekGuideResourceUri/").takeIf { uri != IpekGuideResourceUri }
            return readIpekGuide(
                buildJsonObject {
                    topic?.let { put("topic", it) }
                    put("maxChars", MaxGuideChars)
                },
            )
        }
        // The empty-set entries are all answered by the branches above, so this lookup only
        // reaches URIs with real kinds. Unknown URIs return null.
        val kinds = resourceContextKinds[uri] ?: return null
        return readKinds(kinds)
    }

    fun listTools(): List<IpekMcpToolDefinition> {
        // Every key of toolContextKinds needs an entry in toolDescriptions, or getValue throws
        // NoSuchElementException and the whole listing fails. The order is project document tools,
        // then context tools in map order, then the SDK and guide tools.
        return projectDocumentToolDefinitions() + toolContextKinds.keys.map { name ->
            IpekMcpToolDefinition(
                name = name,
                description = toolDescriptions.getValue(name),
                inputSchema = emptyObjectSchema(),
                outputSchema = contextOutputSchema(),
                openWorldHint = name == MarketplaceCatalogToolName,
            )
        } + workerSdkToolDefinition() + ipekGuideToolDefinition()
    }

    companion object {
        const val GetProjectDocumentToolName = "get_project_document"
        const val PatchProjectDocumentToolName = "patch_project_document"
        const val AcknowledgeProjectChangesToolName = "acknowledge_project_changes"
        const val SelectedWorkflowToolName = "get_selected_workflow_context"
        const val LegacySelectedWorkflowToolName = "get_workflow"
        /**
         * Legacy alias; readResource answers it exactly like ProjectDocumentResourceUri.
         */
        const val ProjectPlanResourceUri = "ipek://project-plan"
        const val MarketplaceCatalogToolName = "list_marketplace_catalog"
        const val MarketplaceResourceUri = "ipek://marketplace"

        // The tool reads parts of the SDK reference; the resource reads the whole reference.
        const val WorkerSdkRulesToolName = "get_worker_sdk_rules"
        const val WorkerSdkRulesResourceUri = "ipek://worker-sdk-rules"
        const val ProjectDocumentResourceUri = "ipek://project-document"

        // The Ipek guide, separate from the SDK reference above.
        const val IpekGuideToolName = "get_ipek_guide"
        const val IpekGuideResourceUri = "ipek://guide"

        // Guide read limits.
        const val DefaultGuideChars = 24_000
        const val MaxGuideChars = 60_000
        const val GuideSearchResults = 5

        // Tool reads default to a smaller window; the resource read passes
        // maxChars = MaxSdkReferenceChars to receive the whole reference.
        const val DefaultSdkReferenceChars = 32_000
        const val MaxSdkReferenceChars = 200_000

        const val MaxSdkToolChars = 80_000

        const val DefaultSdkSymbolChars = 16_000

        const val SdkIndexSection = "sdk_index"

        // Classpath resource holding the combined worker SDK source.
        const val WorkerSdkSourceResource = "/claude-context/sdk-combined.kt"

        const val MaxProjectDocumentChars = 200_000
        const val DefaultProjectDocumentSectionChars = 16_000
        const val MaxProjectDocumentReadChars = 50_000
        const val ProjectDocumentResponseViewFull = "full"
        const val ProjectDocumentResponseViewIndex = "index"
        const val ProjectDocumentResponseViewSection = "section"
        /**
         * The accepted values for a project document response view, in this order.
         */
        private val ProjectDocumentResponseViews = listOf(
            ProjectDocumentResponseViewFull,
            ProjectDocumentResponseViewIndex,
            ProjectDocumentResponseViewSection,
        )
        /**
         * Matches one to six hashes, then whitespace, then the heading text. The lazy group plus
         * \s*$ drops trailing blanks, so "## Goals  " gives "##" and "Goals".
         */
        val MarkdownHeadingPattern = Regex("""^(#{1,6})\s+(.+?)\s*$""")

        /**
         * The name of the bundle request, not one of SdkSections; it expands to
         * AuthoringBundleSections.
         */
        const val AuthoringBundleSection = "authoring"
        val SdkSections = listOf(
            "overview",
            "authoring_rules",
            "sdk_source",
            "reference",
            "annotations",
            "example",
            "gradle",
        )

        // What a worker-authoring agent needs: every SDK section except the SDK source.
        val AuthoringBundleSections =
            listOf(
                "overview",
                "authoring_rules",
                "reference",
                "annotations",
                "example",
                "gradle",
            )
        /**
         * linkedMapOf keeps insertion order, which fixes the order in which listTools returns
         * these tools.
         */
        val toolContextKinds =
            linkedMapOf(
                SelectedWorkflowToolName to
                    setOf(
                        "workflow",
                        "worker_states",
                        "canvas_validation",
                    ),
                MarketplaceCatalogToolName to setOf("marketplace"),
                "list_runs" to setOf("run_history"),
                "get_run" to setOf("run_history", "output_locations"),
                "get_run_logs" to
                    setOf(
                        "logs",
                        "run_history",
                        "failure_signals",
                    ),
                "validate_workflow" to setOf("canvas_validation", "workflow"),
            )

        val toolDescriptions =
            mapOf(
                SelectedWorkflowToolName to
                    "Co-pilot convenience for the workflow currently selected in the Ipek window. " +
                        "May be unavailable when no workflow is selected; arguments are ignored. " +
                        "Never use this for autonomous discovery or explicit addressing: call list_workflows, " +
                        "then get_workflow_design with its workflowId.",
                MarketplaceCatalogToolName to
                    "Read Ipek Marketplace catalog listings (workers and whole workflows) with local " +
                    "install/update states. Fetches the public signed catalog over the network; no local " +
                    "data is sent.",
                "list_runs" to
                    "Read run history for the workflow CURRENTLY SELECTED in the Ipek window (arguments are ignored). For explicit addressing use list_workflow_runs.",
                "get_run" to
                    "Read the SELECTED/latest run of the currently selected workflow (arguments are ignored). For explicit addressing use get_workflow_run.",
                "get_run_logs" to
                    "Read the SELECTED/latest run's logs for the currently selected workflow (arguments are ignored). For explicit addressing use get_run_logs_by_id.",
                "validate_workflow" to
                    "Read validation/preflight context for the workflow CURRENTLY SELECTED in the Ipek window (arguments are ignored). For explicit addressing use validate_workflow_design.",
            )

        /**
         * Like toolContextKinds, insertion order is kept. The SDK and guide URIs are absent
         * because readResource answers them first.
         */
        val resourceContextKinds =
            linkedMapOf(
                "ipek://project/current" to setOf("project", "current_screen"),
                "ipek://workflow/current" to
                    setOf(
                        "workflow",
                        "worker_states",
                        "canvas_validation",
                    ),
                "ipek://workflow/current/runs" to setOf("run_history"),
                "ipek://workflow/current/runs/latest/logs" to
                    setOf(
                        "logs",
                        "run_history",
                        "failure_signals",
                    ),
                "ipek://worker-catalog" to setOf("worker_catalog"),
                // Fetches the public signed catalog; the matching tool sets openWorldHint.
                MarketplaceResourceUri to setOf("marketplace"),
                // The audit log is read by readResource directly, not through readKinds.
                McpAuditLogResourceUri to emptySet(),
                // The project-document resources are answered in readResource directly;
                // these keys reserve the URIs.
                ProjectDocumentResourceUri to emptySet(),
                ProjectPlanResourceUri to emptySet(),
            )

        val resourceNames =
            mapOf(
                "ipek://project/current" to "Current project",
                "ipek://workflow/current" to "Current workflow",
                "ipek://workflow/current/runs" to "Current workflow runs",
                "ipek://workflow/current/runs/latest/logs" to "Latest run logs",
                "ipek://worker-catalog" to "Worker catalog",
                MarketplaceResourceUri to "Marketplace catalog",
                WorkerSdkRulesResourceUri to "Worker SDK rules",
                McpAuditLogResourceUri to "MCP audit log",
                ProjectDocumentResourceUri to "Project document",
                ProjectPlanResourceUri to "Project document (legacy alias)",
            )

        val resourceDescriptions =
            mapOf(
                "ipek://project/current" to "Current project and screen context.",
                "ipek://workflow/current" to "Current selected workflow structure and validation.",
                "ipek://workflow/current/runs" to "Run history for the current workflow.",
                "ipek://workflow/current/runs/latest/logs" to "Latest selected or persisted run logs.",
                "ipek://worker-catalog" to "Installed worker package metadata.",
                MarketplaceResourceUri to "Public Marketplace catalog listings (workers + workflows) with local install states.",
                WorkerSdkRulesResourceUri to
                    "Authoritative Ipek worker SDK source and authoring reference.",
                McpAuditLogResourceUri to "Recent MCP mutating authoring calls and outcomes.",
                ProjectDocumentResourceUri to
                    "The project's Project Document (planning, context, important decisions and open questions), if present.",
                ProjectPlanResourceUri to "Legacy alias for the Project Document.",
            )

        /**
         * Being const, this value is inlined where the maps above use it, so declaring it last is
         * harmless; a plain val here would still be null while those maps are built.
         */
        const val McpAuditLogResourceUri = "ipek://mcp/audit-log"
    }
}
