package com.quameren.desktop.mcp

import com.quameren.desktop.redaction.CheckpointSummary
import com.quameren.desktop.redaction.ContextBlock
import com.quameren.desktop.redaction.AiConnection
import com.quameren.desktop.redaction.DesignerFlowController
import com.quameren.desktop.redaction.ReadOnlyToolRunner
import com.quameren.desktop.redaction.Redactor
import com.quameren.desktop.redaction.ToolCallContext
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class IpekMcpContextService(
    private val readOnlyToolRunner: ReadOnlyToolRunner,
    private val workerPluginPackageManager: WorkerPluginPackageManager? = null,
    private val marketplaceContextProvider: com.quameren.desktop.redaction.DesignerFlowController? = null,
    private val redactor: Redactor,
) {
    companion object {
        /**
         * Insertion order is kept, so listResources lists these URIs in this order, with
         * current-context first. Every key here must also have entries in resourceNames and
         * resourceDescriptions, or getValue in listResources throws NoSuchElementException. The
         * "worker_catalog", "chat" and "marketplace" kinds are plain strings rather than
         * AiConnection constants.
         */
        private val resourceContextKinds = linkedMapOf(
            "ipek://current-context" to setOf(
                AiConnection.STATE_DIAGNOSIS,
                AiConnection.PROJECT_PLAN,
                AiConnection.PROJECT_DOCUMENT,
                AiConnection.PLUGIN_CANDIDATES,
                AiConnection.PLUGIN_SPECIFICATION,
                AiConnection.TEST_HISTORY,
                "worker_catalog",
                AiConnection.AGENT_STATUS,
                "chat",
            ),
            "ipek://diagnosis" to setOf(AiConnection.STATE_DIAGNOSIS),
            "ipek://plan" to setOf(AiConnection.PROJECT_PLAN),
            "ipek://project-document" to setOf(AiConnection.PROJECT_DOCUMENT),
            "ipek://plugin-candidates" to setOf(AiConnection.PLUGIN_CANDIDATES),
            "ipek://plugin-spec" to setOf(AiConnection.PLUGIN_SPECIFICATION),
            "ipek://test-history" to setOf(AiConnection.TEST_HISTORY),
            "ipek://agent-status" to setOf(AiConnection.AGENT_STATUS),
            "ipek://chat" to setOf("chat"),
            "ipek://marketplace" to setOf("marketplace"),
        )
        /**
         * This map must cover every URI that listResources emits before the guide entries,
         * including worker-sdk-rules.
         */
        private val resourceNames = mapOf(
            "ipek://current-context" to "Current Context",
            "ipek://diagnosis" to "Diagnosis",
            "ipek://plan" to "Plan",
            "ipek://project-document" to "Project Document",
            "ipek://plugin-candidates" to "Plugin Candidates",
            "ipek://plugin-spec" to "Plugin Specification",
            "ipek://test-history" to "Test History",
            "ipek://chat" to "Chat",
            "ipek://marketplace" to "Marketplace",
            "ipek://agent-status" to "SDK Agent Status",
            "ipek://worker-sdk-rules" to "Worker SDK Authoring Rules",
        )
        private val resourceDescriptions = mapOf(
            "ipek://current-context" to "Selected Ipek UI context, redacted before display to the agent.",
            "ipek://diagnosis" to "Structured diagnosis collected by the Ipek workflow.",
            "ipek://plan" to "Persisted workflow plan used to resume a specific checkpoint safely.",
            "ipek://project-document" to "Project-specific Ipek memory used as shared chat and agent context.",
            "ipek://plugin-candidates" to "Generated Worker plugin candidates visible in Ipek after redaction.",
            "ipek://plugin-spec" to "Generated Worker plugin specification visible in Ipek after redaction.",
            "ipek://test-history" to "Recent Ipek Worker test results after redaction.",
            "ipek://chat" to "Current structured chat/checkpoint context.",
            "ipek://marketplace" to "Compact Worker Plugin marketplace and installed-plugin context.",
            "ipek://agent-status" to "Read-only SDK agent status and redacted Worker authoring requirements.",
            "ipek://worker-sdk-rules" to "Read-only SDK-side Worker contract rules and generated-project example from the currently loaded Ipek SDK payload.",
        )
        /**
         * These values become the responseView enum, so adding one here exposes it in the read
         * schema.
         */
        private val ProjectDocumentResponseViews = listOf("index", "section", "full")
    }

    /**
     * The listing order is the context URIs, then worker-sdk-rules, then the bare guide entry,
     * then one entry per handbook topic. worker-sdk-rules is not a key of resourceContextKinds, so
     * it is appended here and has no kind set.
     */
    fun listResources(): List<IpekMcpResourceDefinition> = resourceContextKinds.keys.plus("ipek://worker-sdk-rules").map { uri ->
        IpekMcpResourceDefinition(
            uri = uri,
            name = resourceNames.getValue(uri),
            description = resourceDescriptions.getValue(uri),
        )
    } + IpekMcpResourceDefinition(
        uri = "ipek://guide",
        name = "Ipek guide: start here",
        description = "Ipek's handbook for AI: how Ipek fits together, how to plan with the user, and the topic map.",
    ) + IpekAgentHandbook.topics
        .filter { it.id != "start" }
        .map { topic ->
            IpekMcpResourceDefinition(
                uri = "ipek://guide/${topic.id}",
                name = "Ipek guide: ${topic.title}",
                description = topic.summary,
            )
        }

    private suspend fun readKinds(
        kinds: Set<String>,
        nextActions: List<IpekMcpNextAction> = emptyList(),
    ): IpekMcpContextResult {
        val packageBlocks = if ("worker_catalog" in kinds) workerPackageMetadataBlock() else emptyList()
        // Called only for its side effect; the returned value is not used.
        if ("marketplace" in kinds) {
            marketplaceContextProvider?.provide()
        }
        // The checkpoint state is always STATE_DIAGNOSIS. The requested kinds travel in scopes.
        val context = readOnlyToolRunner.execute(
            CheckpointSummary(
                state = AiConnection.STATE_DIAGNOSIS,
                scopes = kinds,
                summary = "Ipek MCP read-only request",
            ),
            ToolCallContext.WORKFLOW_MANAGER,
        )
        // Package blocks come after the runner's blocks, and both count toward availability. For
        // example, 3 runner blocks plus 1 package block gives "Loaded 4 Ipek context block(s)."
        // With none of either, available is false and reason is "context_unavailable". Otherwise
        // reason is null.
        val blocks = context.blocks().map { it.toMcpBlock() } + packageBlocks
        return IpekMcpContextResult(
            available = blocks.isNotEmpty(),
            message = if (blocks.isNotEmpty()) {
                "Loaded ${blocks.size} Ipek context block(s)."
            } else {
                "No matching Ipek UI context is currently available."
            },
            reason = "context_unavailable".takeIf { blocks.isEmpty() },
            blocks = blocks,
            nextActions = nextActions,
        )
    }

    private suspend fun workerPackageMetadataBlock(): List<IpekMcpContextBlock> {
        // Without a package manager, no metadata block is added and the read still proceeds.
        val manager = workerPluginPackageManager ?: return emptyList()
        // Any exception from listPackages yields no block instead of failing the whole read. The
        // return inside getOrElse exits this function.
        val packages = runCatching { manager.listPackages() }.getOrElse { return emptyList() }
        // No block is emitted for an empty list, so an empty catalog never makes the result count
        // as available.
        if (packages.isEmpty()) return emptyList()
        // All packages go into one block, one line each. The joined text is redacted once as a
        // whole.
        return listOf(
            IpekMcpContextBlock(
                id = "worker_package_metadata",
                title = "Installed Worker Package Metadata",
                kind = "worker_catalog",
            content = redactor.redact(packages.joinToString("\n") { pkg -> workerPackageMetadataLine(pkg) }),
                priority = 74,
            ),
        )
    }

    /**
     * Title and content are redacted. id, kind and priority pass through unchanged.
     */
    private fun ContextBlock.toMcpBlock(): IpekMcpContextBlock =
        IpekMcpContextBlock(
            id = id,
            title = redactor.redact(title),
            kind = kind,
            content = redactor.redact(content),
            priority = priority,
        )

    private fun projectDocumentToolDefinitions(): List<IpekMcpToolDefinition> =
        listOf(
            IpekMcpToolDefinition(
                name = "get_project_document",
                description = "Read the Project document and pending substantive changes. Use index or section views for shorter reads. Reading never clears changes. Inspect the returned items before passing their reviewToken to a patch or acknowledge_project_changes.",
                title = "Get Project Document",
                inputSchema = projectDocumentReadInputSchema(),
                outputSchema = contextOutputSchema(),
            ),
            IpekMcpToolDefinition(
                name = "patch_project_document",
                description = "Update the Project document with expectedRevision=contentHash and confirmPatch=true. Include reviewToken only for changes you inspected; without it, pending changes remain. If text is already accurate, use acknowledge_project_changes.",
                title = "Patch Project Document",
                inputSchema = projectDocumentPatchInputSchema(),
                outputSchema = contextOutputSchema(),
                readOnlyHint = false,
                idempotentHint = false,
            ),
            IpekMcpToolDefinition(
                name = "acknowledge_project_changes",
                description = "After inspecting the pending changes returned by get_project_document, acknowledge those exact item versions without changing document text or its Last updated time. Newer or unreturned changes remain pending. Requires the document contentHash and reviewToken from the read.",
                title = "Acknowledge Project Changes",
                inputSchema = buildJsonObject {
                    // Unknown fields are rejected, and all three fields below are required. An
                    // acknowledgement therefore always names a revision and a token and carries an
                    // explicit confirmation.
                    put("type", "object")
                    put("additionalProperties", false)
                    put(
                        "properties",
                        buildJsonObject {
                            put("expectedRevision", stringSchema("Current document contentHash."))
                            put("reviewToken", stringSchema("Exact reviewToken from get_project_document."))
                            put("confirmReview", booleanSchema("True after inspecting relevant changed items."))
                        },
                    )
                    put("required", buildJsonArray {
                        add(JsonPrimitive("expectedRevision"))
                        add(JsonPrimitive("reviewToken"))
                        add(JsonPrimitive("confirmReview"))
                    })
                },
                outputSchema = contextOutputSchema(),
                readOnlyHint = false,
                idempotentHint = false,
            ),
        )

    private fun projectDocumentReadInputSchema(): JsonObject =
        buildJsonObject {
            put("type", "object")
            // This schema has no required list, so every field is optional and an empty object is
            // a valid read.
            put("additionalProperties", false)
            put(
                "properties",
                buildJsonObject {
                    put(
                        "responseView",
                        enumStringSchema(
                            ProjectDocumentResponseViews,
                            "Read mode. full keeps legacy behavior; index returns headings only; section returns one heading subtree.",
                        ),
                    )
                    put(
                        "section",
                        stringSchema(
                            "Heading title/path to return when responseView=section, for example Workflows or Zendesk feedback workflow.",
                        ),
                    )
                    // The offset is counted in characters, matching maxChars, so a resumed read
                    // can start at the previous offset plus the returned length.
                    put(
                        "offsetChars",
                        integerSchema(
                            "Character offset for resumable full/section reads; default 0.",
                        ),
                    )
                    put(
                        "maxChars",
                        integerSchema(
                            "Maximum characters to return for full/section reads. Full defaults to the whole document for compatibility; section defaults to 16000, maximum 50000.",
                        ),
                    )
                },
            )
        }

    private fun projectDocumentPatchInputSchema(): JsonObject =
        buildJsonObject {
            put("type", "object")
            put("additionalProperties", false)
            put(
                "properties",
                buildJsonObject {
                    put(
                        "expectedRevision",
                        stringSchema(
                            "Required contentHash from the latest get_project_document response. Prevents accidental overwrites by another agent or chat.",
                        ),
                    )
                    put(
                        "markdown",
                        stringSchema(
                            "Replacement markdown. Without section, replaces the full Project Document. With section, replaces that heading subtree; if it does not start with a heading, Ipek preserves the existing heading and replaces only its body. Do not include secrets, credentials, or raw customer data.",
                        ),
                    )
                    put(
                        "section",
                        stringSchema(
                            "Optional heading title/path to patch instead of the full document, for example Workflows / Zendesk feedback workflow.",
                        ),
                    )
                    put(
                        "upsertSection",
                        booleanSchema(
                            "When section is provided and no section matches, append a new section using markdown. Defaults to false.",
                        ),
                    )
                    put(
                        "deleteSection",
                        booleanSchema(
                            "When section is provided, delete that heading subtree instead of replacing it. Defaults to false.",
                        ),
                    )
                    put(
                        "deleteDocument",
                        booleanSchema("Delete the Project Document instead of replacing it. Defaults to false."),
                    )
                    put("confirmPatch", booleanSchema("Must be true to acknowledge this shared project-memory mutation."))
                    put(
                        "reviewToken",
                        stringSchema(
                            "Optional token from get_project_document for changes actually reviewed. Newer edits remain pending.",
                        ),
                    )
                    put("changeSummary", stringSchema("Optional short, privacy-safe reason for the Project Document update."))
                },
            )
            // Only expectedRevision and confirmPatch are required. markdown may be omitted at
            // schema level, which the delete modes rely on, since they act instead of replacing
            // text.
            put("required", buildJsonArray {
                add(JsonPrimitive("expectedRevision"))
                add(JsonPrimitive("confirmPatch"))
            })
        }

}
