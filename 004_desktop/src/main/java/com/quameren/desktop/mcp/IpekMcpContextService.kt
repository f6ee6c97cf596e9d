/*
 * Answers an MCP server's tool calls and resource reads from Ipek's local state. readTool and
 * readResource dispatch by name or URI in one of two ways: to dedicated handlers for the project
 * document, the worker SDK reference, the guide and the audit log, or to readKinds, which asks the
 * read-only tool runner for context blocks covering a set of scope kinds. listTools and
 * listResources publish definitions built from the same companion-object tables that drive that
 * dispatch, so a new entry must be added to each table it needs. Project-document writes run
 * inside the plan store's lock: they compare a SHA-256 content hash with the caller's
 * expectedRevision, then save or delete, audit the call, and refresh the pending-change overview.
 * Long text reads are paged through offsetChars and maxChars, and most returned project and
 * context text passes through the redactor first.
 */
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
import com.quameren.desktop.redaction.CheckpointSummary
import com.quameren.desktop.redaction.ContextBlock
import com.quameren.desktop.redaction.AiConnection
import com.quameren.desktop.redaction.ToolCallContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import java.util.Locale
import java.security.MessageDigest
import kotlin.text.Charsets
import java.util.concurrent.CancellationException
import com.quameren.desktop.plan.ProjectActivityItem
import com.quameren.desktop.workerplugins.packages.IndexedWorkerPluginPackage
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.util.LinkedHashMap
import kotlin.text.Regex

// Answers MCP tool and resource reads with project, workflow, guide and SDK context.
class IpekMcpContextService(
    toolRunner: ReadOnlyToolRunner,
    planStore: ProjectPlanStore,
    projectOverviewStore: ProjectOverviewStore? = null,
    private val auditLog: IpekMcpAuditLog? = null,
    private val workerPluginPackageManager: WorkerPluginPackageManager? = null,
    designer: DesignerFlowController? = null,
    sdkDocs: WorkerSdkDocs = WorkerSdkDocs(),
    private val redactor: Redactor = Redactor(),
) {
    // The Koin module passes these under the names above; the members read them under these.
    private val readOnlyToolRunner = toolRunner
    /**
     * Both mutating project-document tools enter this store's withLock before hashing the current
     * markdown, so the revision check, the write and the review see the same text.
     */
    private val projectPlanMemoryService = planStore
    /**
     * Optional. When it is null, reads report no pending changes and no warning, acknowledgement
     * fails with review_unavailable, and a patch that carries a reviewToken fails with
     * invalid_review_token.
     */
    private val activityTracker = projectOverviewStore
    /**
     * Touched only by readKinds, and only when the requested kinds include marketplace.
     */
    private val marketplaceContextProvider = designer
    /**
     * Supplies buildSections(), the map of named SDK documentation sections that
     * readWorkerSdkReference picks from or joins.
     */
    private val workerGenerationPromptBuilder = sdkDocs

    /**
     * The bundled worker SDK source, loaded on first use; empty when the resource is missing.
     */
    private val workerSdkSource: KotlinSourceReference by lazy {
        // The resource path starts with a slash, so Class.getResourceAsStream resolves it from the
        // classpath root rather than from this class's package; use closes the reader once
        // readText returns.
        val source =
            IpekMcpContextService::class.java
                .getResourceAsStream(WorkerSdkSourceResource)
                ?.bufferedReader(Charsets.UTF_8)
                ?.use(BufferedReader::readText)
                .orEmpty()
        // The index, lookup and render calls on this object serve the sdk_index section and symbol
        // reads of get_worker_sdk_rules.
        KotlinSourceReference(source)
    }

    /**
     * The dedicated handlers are checked before the table lookup, so their names never reach
     * toolContextKinds. A null result means the name is not one this service answers. Context
     * tools receive no arguments from here, which is why their descriptions say arguments are
     * ignored.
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
        // The legacy alias resolves to the current name for both the kinds lookup and the next
        // actions. For example, get_workflow becomes get_selected_workflow_context, reads
        // workflow, worker_states and canvas_validation, and suggests list_workflows and
        // get_workflow_design.
        val contextName = if (name == LegacySelectedWorkflowToolName) SelectedWorkflowToolName else name
        // An unknown name returns null at this point before any runner call is made.
        val kinds = toolContextKinds[contextName] ?: return null
        return readKinds(kinds, nextActionsForTool(contextName))
    }

    /**
     * Both the current URI and the legacy project-plan URI return the whole document. With default
     * arguments, readProjectDocument takes the full view with no maxChars and no default limit, so
     * projectDocumentResult puts the entire redacted text in one chunk.
     */
    suspend fun readResource(uri: String): IpekMcpContextResult? {
        if (uri == ProjectPlanResourceUri || uri == ProjectDocumentResourceUri) {
            return readProjectDocument()
        }
        if (uri == McpAuditLogResourceUri) {
            return readMcpAuditLog()
        }
        // The whole reference in one read.
        if (uri == WorkerSdkRulesResourceUri) {
            // Setting resourceRead=true raises the maxChars ceiling inside readWorkerSdkReference
            // from 80,000 to 200,000, so the requested MaxSdkReferenceChars is kept instead of
            // being clamped.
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
        // The entries mapped to empty sets (audit log and project-document URIs) are answered
        // above, so a lookup that reaches this point with them cannot occur.
        val kinds = resourceContextKinds[uri] ?: return null
        return readKinds(kinds)
    }

    /**
     * Tools are listed in this order: the three project-document tools, then the context tools in
     * toolContextKinds insertion order, then the SDK and guide tools. getValue throws if a context
     * tool has no entry in toolDescriptions. The legacy get_workflow alias is accepted by readTool
     * but is not listed here. Only the marketplace tool sets openWorldHint, because it fetches
     * over the network.
     */
    fun listTools(): List<IpekMcpToolDefinition> {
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

    /**
     * The SDK URI is added to the table keys here, so resourceNames and resourceDescriptions must
     * hold an entry for it and for every resourceContextKinds key, or getValue throws. The guide
     * contributes its start resource plus one URI per other handbook topic.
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

    /**
     * Builds one CheckpointSummary whose scopes are the requested kinds and runs it in the
     * WORKFLOW_MANAGER tool context. The result is ok only when at least one block comes back. For
     * example, a worker_catalog read where the runner returns nothing but two packages are
     * installed yields one block and the message "Loaded 1 Ipek context block(s)."
     */
    private suspend fun readKinds(
        kinds: Set<String>,
        nextActions: List<IpekMcpNextAction> = emptyList(),
    ): IpekMcpContextResult {
        // The package block is gathered before the runner call but is appended after the runner's
        // blocks.
        val packageBlocks = if ("worker_catalog" in kinds) workerPackageMetadataBlock() else emptyList()
        // Called only for its side effect; the returned value is not used.
        if ("marketplace" in kinds) {
            marketplaceContextProvider?.provide()
        }
        val context = readOnlyToolRunner.execute(
            CheckpointSummary(
                state = AiConnection.STATE_DIAGNOSIS,
                scopes = kinds,
                summary = "Ipek MCP read-only request",
            ),
            ToolCallContext.WORKFLOW_MANAGER,
        )
        val blocks = context.blocks().map { it.toMcpBlock() } + packageBlocks
        // An empty result is not thrown as an error: it comes back with ok=false and errorCode
        // context_unavailable, and the caller's nextActions are still attached.
        return IpekMcpContextResult(
            ok = blocks.isNotEmpty(),
            message = if (blocks.isNotEmpty()) {
                "Loaded ${blocks.size} Ipek context block(s)."
            } else {
                "No matching Ipek UI context is currently available."
            },
            errorCode = "context_unavailable".takeIf { blocks.isEmpty() },
            blocks = blocks,
            nextActions = nextActions,
        )
    }

    /**
     * A missing manager, a failure in listPackages or an empty package list each yield no block,
     * so a worker catalog read falls back to whatever the runner returns.
     */
    private suspend fun workerPackageMetadataBlock(): List<IpekMcpContextBlock> {
        val manager = workerPluginPackageManager ?: return emptyList()
        // The package lines are joined with newlines and redacted as one string, so a match that
        // spans lines is still seen by the redactor.
        val packages = runCatching { manager.listPackages() }.getOrElse { return emptyList() }
        if (packages.isEmpty()) return emptyList()
        return listOf(
            IpekMcpContextBlock(
                id = "worker_package_metadata",
                title = "Installed Worker Package Metadata",
                kind = "worker_catalog",
            content = redactor.redact(packages.joinToString("\n") { pkg -> pkg.workerPackageLine() }),
                priority = 74,
            ),
        )
    }

    /**
     * id, kind and priority pass through unchanged; only the human-readable title and content go
     * through the redactor.
     */
    private fun ContextBlock.toMcpBlock(): IpekMcpContextBlock =
        IpekMcpContextBlock(
            id = id,
            title = redactor.redact(title),
            kind = kind,
            content = redactor.redact(content),
            priority = priority,
        )

    /**
     * These descriptions tell the agent the required order of calls. get_project_document yields
     * contentHash and reviewToken. patch_project_document requires that hash as expectedRevision,
     * and acknowledge_project_changes requires both the hash and the token. Only the two mutating
     * tools set readOnlyHint and idempotentHint to false; the read tool keeps the definition's
     * defaults.
     */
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
                    // additionalProperties=false rejects any field besides the three below, and
                    // all three are required; acknowledgeProjectChanges enforces the same three
                    // checks itself.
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
                    // The required list matches the three checks made under the lock in
                    // acknowledgeProjectChanges.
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

    /**
     * No field is required, so an empty call reads the full document. Every field is optional and
     * is checked in readProjectDocument and projectDocumentResult.
     */
    private fun projectDocumentReadInputSchema(): JsonObject =
        buildJsonObject {
            put("type", "object")
            put("additionalProperties", false)
            put(
                "properties",
                buildJsonObject {
                    // The advertised enum is the private three-value ProjectDocumentResponseViews
                    // list, which matches the three branches readProjectDocument accepts.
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
                    put(
                        "offsetChars",
                        integerSchema(
                            "Character offset for resumable full/section reads; default 0.",
                        ),
                    )
                    // This description matches projectDocumentResult. A full read with no maxChars
                    // returns everything, a section read defaults to 16,000, and any explicit
                    // value is clamped to 1 through 50,000.
                    put(
                        "maxChars",
                        integerSchema(
                            "Maximum characters to return for full/section reads. Full defaults to the whole document for compatibility; section defaults to 16000, maximum 50000.",
                        ),
                    )
                },
            )
        }

    /**
     * Only expectedRevision and confirmPatch are required by the schema. Whether markdown is
     * needed depends on the delete flags, and patchProjectDocument enforces that rule.
     */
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
            // markdown is not listed as required because deleteDocument or deleteSection calls
            // must omit it; patchProjectDocument rejects any other call that lacks markdown.
            put("required", buildJsonArray {
                add(JsonPrimitive("expectedRevision"))
                add(JsonPrimitive("confirmPatch"))
            })
        }

    /**
     * Advertises the SDK reader. Its section enum includes sdk_index, which the unknown-section
     * error message does not list. maxChars is described as capped at 80,000, the clamp used for
     * tool calls.
     */
    private fun workerSdkToolDefinition(): IpekMcpToolDefinition {
        return IpekMcpToolDefinition(
            name = "get_worker_sdk_rules",
            description = "Read the authoritative worker SDK material without depending on the open project or selected screen. " +
                "Before writing a Plugin.kt, use section=\"authoring\" — one call returning every " +
                "section needed to author a worker (overview, rules, reference, annotations, example, " +
                "gradle). For one exact SDK type use symbol=<Name> (for example EnumParam or " +
                "ExecutionContext.projectDatastore); section=\"sdk_index\" lists every declaration. " +
                "Request a single named section only to re-read one; resume large reads with " +
                "contentNextOffsetChars.",
            inputSchema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("additionalProperties", JsonPrimitive(false))
                put("properties", buildJsonObject {
                    // The enum joins the seven named doc sections with the authoring bundle, the
                    // declaration index and the full reference.
                    put("section", enumStringSchema(
                        SdkSections + "authoring" + "sdk_index" + "full",
                        "Reference section; default overview. Prefer \"authoring\" before writing worker code — it returns every authoring section in one call."
                    ))
                    put("symbol", stringSchema(
                        "One SDK declaration to return instead of a section, for example EnumParam, " +
                            "ExecutionContext, ExecutionContext.projectDatastore or WorkerExecutor. Use " +
                            "section=\"sdk_index\" to list every declaration."
                    ))
                    put("offsetChars", integerSchema("Character offset for resumable reads; default 0."))
                    put("maxChars", integerSchema("Maximum characters to return; default 32000, maximum 80000."))
                })
            },
            outputSchema = contextOutputSchema()
        )
    }

    /**
     * Precedence is a symbol lookup first, then the sdk_index declaration list, then one named doc
     * section, the authoring bundle or the full reference. The resulting text is paged by
     * offsetChars and maxChars. A blank or missing section reads overview. SDK text is returned
     * without redaction.
     */
    private fun readWorkerSdkReference(arguments: JsonObject): IpekMcpContextResult {
        // A symbol lookup takes precedence over any section.
        val requestedSymbol = arguments["symbol"]?.jsonPrimitive?.contentOrNull?.trim()
        if (!requestedSymbol.isNullOrEmpty()) {
            return readWorkerSdkSymbol(requestedSymbol, arguments)
        }
        // Section names are trimmed and lowercased with Locale.ROOT, so "Authoring" and "
        // authoring " both select the bundle.
        val section = arguments["section"]?.jsonPrimitive?.contentOrNull?.trim()?.lowercase(Locale.ROOT)
        // `sdk_index` lists the declarations of the SDK source rather than a doc section.
        if (section == "sdk_index") {
            // The index response is neither paged nor hashed: it carries no offset, total or
            // contentHash fields.
            val index = workerSdkSource.index()
            val text = buildString {
                appendLine("Worker SDK declarations by file. Read one with get_worker_sdk_rules symbol=<Name>.")
                appendLine()
                append(index)
            }
            return IpekMcpContextResult(
                ok = true,
                message = "Loaded the worker SDK declaration index (${text.length} chars).",
                blocks = listOf(
                    IpekMcpContextBlock("worker_sdk_index", "Worker SDK index", "sdk_rules", text, 100)
                ),
                sdkVersion = "3.4.0",
                referenceSection = "sdk_index"
            )
        }
        // The section map is rebuilt on every call. For "full", its values are joined in the map's
        // iteration order with blank lines between them.
        val docs = workerGenerationPromptBuilder.buildSections()
        val selected = section?.takeIf { it.isNotBlank() } ?: "overview"
        // The authoring bundle uses mapNotNull, so a name missing from the map is skipped rather
        // than failing the call. An unknown section name returns invalid_argument, and its
        // suggestion lists the named sections plus authoring and full.
        val sourceText = when (selected) {
            "full" -> docs.values.joinToString("\n\n")
            "authoring" -> AuthoringBundleSections.mapNotNull { docs[it] }.joinToString("\n\n")
            else -> docs[selected] ?: return IpekMcpContextResult(
                ok = false,
                message = "Unknown worker SDK reference section '$selected'.",
                errorCode = "invalid_argument",
                blocks = emptyList(),
                nextActions = listOf(
                    IpekMcpNextAction(
                        "get_worker_sdk_rules",
                        "Choose one of: ${(SdkSections + "authoring" + "full").joinToString()}. Use 'authoring' to get every authoring section in one call."
                    )
                )
            )
        }
        // Paging example: for a 50,000-char section with offset 0 and the default 32,000, end is
        // 32,000 and nextOffset is 32,000. With offset 40,000, end is 50,000 and nextOffset is
        // null. An offset past the end is clamped to the length and returns empty content.
        val requestedOffset = arguments["offsetChars"]?.jsonPrimitive?.intOrNull ?: 0
        val offset = requestedOffset.coerceIn(0, sourceText.length)
        val requestedMax = arguments["maxChars"]?.jsonPrimitive?.intOrNull ?: 32_000
        // resourceRead is not in the advertised tool schema; only readResource sets it.
        val fullRead = arguments["resourceRead"]?.jsonPrimitive?.booleanOrNull == true
        // A maxChars of zero or below becomes 1, so every page advances by at least one character
        // while text remains.
        val maxChars = requestedMax.coerceIn(1, if (fullRead) 200_000 else 80_000)
        val end = (offset + maxChars).coerceAtMost(sourceText.length)
        val content = sourceText.substring(offset, end)
        val nextOffset = end.takeIf { it < sourceText.length }
        val nextActions = mutableListOf<IpekMcpNextAction>()
        // The continuation repeats the clamped maxChars, so the next page uses the same window as
        // this one.
        if (nextOffset != null) {
            nextActions += IpekMcpNextAction(
                toolName = "get_worker_sdk_rules",
                reason = "Continue the '$selected' section.",
                arguments = buildJsonObject {
                    put("section", selected)
                    put("offsetChars", nextOffset)
                    put("maxChars", maxChars)
                }
            )
        }
        // The overview points to the authoring bundle, the bundle to the declaration index.
        if (selected == "overview") {
            // These pointers lead the agent from overview to the authoring bundle and from the
            // bundle to the index, along with any continuation action.
            nextActions += IpekMcpNextAction(
                toolName = "get_worker_sdk_rules",
                reason = "Get every authoring section in one call before writing worker code.",
                arguments = buildJsonObject { put("section", "authoring") }
            )
        }
        if (selected == "authoring") {
            nextActions += IpekMcpNextAction(
                toolName = "get_worker_sdk_rules",
                reason = "Look up one exact SDK type by name only if the annotations and example leave a signature unclear.",
                arguments = buildJsonObject { put("section", "sdk_index") }
            )
        }
        // contentHash covers the whole selected text rather than this page, so every page of one
        // section reports the same hash. The title is built from the section name, for example
        // authoring_rules becomes "Authoring rules".
        return IpekMcpContextResult(
            ok = true,
            message = "Loaded worker SDK $selected reference (${content.length} chars at offset $offset of ${sourceText.length}).",
            blocks = listOf(
                IpekMcpContextBlock(
                    id = "worker_sdk_$selected",
                    title = "Worker SDK ${selected.replace('_', ' ').replaceFirstChar { char -> char.uppercaseChar() }}",
                    kind = "sdk_rules",
                    content = content,
                    priority = 100
                )
            ),
            sdkVersion = "3.4.0",
            referenceSection = selected,
            contentHash = sha256(sourceText),
            contentOffsetChars = offset,
            contentReturnedChars = content.length,
            contentTotalChars = sourceText.length,
            contentNextOffsetChars = nextOffset,
            contentTruncated = nextOffset != null,
            nextActions = nextActions
        )
    }

    /**
     * A symbol with no matches returns invalid_argument and points to the sdk_index listing.
     * Otherwise the message counts every match, but only the first eight are rendered. For
     * example, ten matches report "Loaded 10" while rendering eight. The result carries no paging
     * fields.
     */
    private fun readWorkerSdkSymbol(symbol: String, arguments: JsonObject): IpekMcpContextResult {
        val matches = workerSdkSource.lookup(symbol)
        if (matches.isEmpty()) {
            return IpekMcpContextResult(
                ok = false,
                message = "No worker SDK declaration is named '$symbol'.",
                errorCode = "invalid_argument",
                blocks = emptyList(),
                nextActions = listOf(
                    IpekMcpNextAction(
                        "get_worker_sdk_rules",
                        "List every SDK declaration, then look one up by exact name.",
                        buildJsonObject { put("section", "sdk_index") }
                    )
                )
            )
        }
        // maxChars defaults to 16,000 and is clamped to 1,000 through 80,000, so a request for 10
        // still gets 1,000.
        val maxChars = (arguments["maxChars"]?.jsonPrimitive?.intOrNull ?: 16_000).coerceIn(1_000, 80_000)
        // The character budget is passed to render for all matches together, not for each one.
        val content = workerSdkSource.render(matches.take(8), maxChars)
        return IpekMcpContextResult(
            ok = true,
            message = "Loaded ${matches.size} worker SDK declaration(s) named '$symbol'.",
            blocks = listOf(
                IpekMcpContextBlock(
                    id = "worker_sdk_symbol",
                    title = "Worker SDK: $symbol",
                    kind = "sdk_rules",
                    content = content,
                    priority = 100
                )
            ),
            sdkVersion = "3.4.0",
            referenceSection = "symbol"
        )
    }

    /**
     * Advertises the guide. Its topic enum comes from the handbook's TopicIds, and its limits
     * (default 24,000, maximum 60,000) match the clamps in readIpekGuide.
     */
    private fun ipekGuideToolDefinition(): IpekMcpToolDefinition {
        return IpekMcpToolDefinition(
            name = "get_ipek_guide",
            title = "Ipek Guide",
            description = "Ipek's handbook for AI, bundled with this Ipek version. Call it once with no " +
                "arguments before planning, building or answering how-to questions: it explains how " +
                "projects, workflows, workers, the Library, the Marketplace, the Project DB and the " +
                "Project document fit together, how to plan an automation with the user, and the rules " +
                "that always apply. Then read one topic with topic=<id>, or search every topic with " +
                "query=<words>.",
            inputSchema = buildJsonObject {
                put("type", JsonPrimitive("object"))
                put("additionalProperties", JsonPrimitive(false))
                put("properties", buildJsonObject {
                    // readIpekGuide checks the topic again itself, because a caller can send any
                    // string.
                    put("topic", enumStringSchema(IpekAgentHandbook.TopicIds, "Topic to read; default start (the map)."))
                    put("query", stringSchema(
                        "Words to search for across every topic, for example \"run per item\" or \"secret parameter\". " +
                            "Returns the best-matching sections."
                    ))
                    put("offsetChars", integerSchema("Character offset for resumable reads; default 0."))
                    put("maxChars", integerSchema("Maximum characters to return; default 24000, maximum 60000."))
                })
            },
            outputSchema = contextOutputSchema()
        )
    }

    /**
     * The topic is checked before the query, so an unknown topic fails even when a search was
     * asked for. A valid topic alongside a query narrows the search to that topic instead of
     * reading it.
     */
    private fun readIpekGuide(args: JsonObject): IpekMcpContextResult {
        val query = args.stringArg("query")?.trim()?.takeIf { it.isNotBlank() }
        val topicId = args.stringArg("topic")?.trim()?.lowercase()?.takeIf { it.isNotBlank() }
        // Validating here also backs the later non-null assertion: any topic that reaches the read
        // exists.
        if (topicId != null && IpekAgentHandbook.topic(topicId) == null) {
            return IpekMcpContextResult(
                ok = false,
                message = "Unknown Ipek guide topic '$topicId'.",
                errorCode = "invalid_argument",
                blocks = emptyList(),
                nextActions = listOf(
                    IpekMcpNextAction(
                        toolName = "get_ipek_guide",
                        reason = "Choose one of: " + IpekAgentHandbook.TopicIds.joinToString(", ") + ", or search with query.",
                    ),
                ),
            )
        }
        // A search returns excerpts rather than pages, so offsetChars and maxChars are ignored
        // when a query is present.
        if (query != null) return searchIpekGuide(query, topicId)

        // The handbook must contain a "start" topic; otherwise this assertion throws on a call
        // with no topic.
        val topic = IpekAgentHandbook.topic(topicId ?: "start")!!
        // The start topic is served as the handbook's topic map.
        val content = if (topic.id == "start") IpekAgentHandbook.map() else topic.content
        // Paging example: for 70,000 chars with no arguments, the page is 0 to 24,000 and
        // nextOffset is 24,000. A maxChars of 100,000 is clamped to 60,000, and a negative offset
        // becomes 0.
        val start = (args["offsetChars"]?.jsonPrimitive?.intOrNull ?: 0).coerceIn(0, content.length)
        val budget = (args["maxChars"]?.jsonPrimitive?.intOrNull ?: 24000)
            .coerceIn(1, 60000)
        val end = (start + budget).coerceAtMost(content.length)
        val page = content.substring(start, end)
        val nextOffset = end.takeIf { it < content.length }
        // The continuation action comes first. The start map then also points to the planning
        // topic.
        val next = buildList {
            if (nextOffset != null) {
                add(
                    IpekMcpNextAction(
                        toolName = "get_ipek_guide",
                        reason = "Continue the '${topic.id}' topic.",
                        arguments = buildJsonObject {
                            put("topic", topic.id)
                            put("offsetChars", nextOffset)
                            put("maxChars", budget)
                        },
                    ),
                )
            }
            if (topic.id == "start") {
                add(
                    IpekMcpNextAction(
                        toolName = "get_ipek_guide",
                        reason = "Before proposing a new automation, read how to plan one with the user.",
                        arguments = buildJsonObject { put("topic", "planning") },
                    ),
                )
            }
        }
        // contentHash covers the whole topic, so it is the same on every page of that topic.
        return IpekMcpContextResult(
            ok = true,
            message = "Loaded Ipek guide topic '${topic.id}' (${page.length} chars at offset $start of ${content.length}).",
            blocks = listOf(
                IpekMcpContextBlock(
                    id = "ipek_guide_${topic.id}",
                    title = topic.title,
                    kind = "ipek_guide",
                    content = page,
                    priority = 100,
                ),
            ),
            nextActions = next,
            referenceSection = topic.id,
            contentTotalChars = content.length,
            contentHash = sha256(content),
            contentOffsetChars = start,
            contentReturnedChars = page.length,
            contentNextOffsetChars = nextOffset,
            contentTruncated = nextOffset != null,
        )
    }

    /**
     * At most five hits are returned. No hits is still ok=true, with empty blocks and a pointer
     * back to the map, so an empty search is not reported as an error.
     */
    private fun searchIpekGuide(query: String, topicId: String?): IpekMcpContextResult {
        val hits = IpekAgentHandbook.search(query, limit = 5, topicId = topicId)
        if (hits.isEmpty()) {
            return IpekMcpContextResult(
                ok = true,
                message = "No Ipek guide section matched '$query'. Read the map (no arguments) to see every topic.",
                blocks = emptyList(),
                nextActions = listOf(
                    IpekMcpNextAction(toolName = "get_ipek_guide", reason = "Read the topic map."),
                ),
            )
        }
        // Priority falls by one per rank: the first hit gets 100, the second 99, and so on, so the
        // ranking order survives any later sort by priority.
        val blocks = hits.mapIndexed { index, hit ->
            IpekMcpContextBlock(
                id = "ipek_guide_hit_${index + 1}",
                title = "${hit.heading} (topic=${hit.topicId})",
                kind = "ipek_guide_search",
                content = hit.excerpt,
                priority = 100 - index,
            )
        }
        // Only the first two distinct topics get a read-whole-topic action. For example, hits in
        // topics a, a, b, c yield actions for a and b.
        return IpekMcpContextResult(
            ok = true,
            message = "Found ${hits.size} Ipek guide section(s) for '$query'. Read a whole topic with topic=<id>.",
            blocks = blocks,
            nextActions = hits.map { it.topicId }.distinct().take(2).map { matchId ->
                IpekMcpNextAction(
                    toolName = "get_ipek_guide",
                    reason = "Read the whole '$matchId' topic.",
                    arguments = buildJsonObject { put("topic", matchId) },
                )
            },
        )
    }

    /**
     * Maps each selection-based context tool to the explicitly addressed tools that replace it.
     * The legacy alias arrives already renamed to get_selected_workflow_context, so it needs no
     * entry of its own.
     */
    private fun nextActionsForTool(tool: String): List<IpekMcpNextAction> = when (tool) {
        "get_selected_workflow_context" -> listOf(
            IpekMcpNextAction("list_workflows", "Discover workflow IDs without relying on UI selection."),
            IpekMcpNextAction("get_workflow_design", "Read one explicitly addressed workflow by workflowId."),
        )
        "validate_workflow" -> listOf(
            IpekMcpNextAction("validate_workflow_design", "Validate a workflow reliably by workflowId."),
        )
        "get_run" -> listOf(
            IpekMcpNextAction("get_workflow_run", "Read a run reliably by workflowId; omit runId for latest."),
        )
        "get_run_logs" -> listOf(
            IpekMcpNextAction("get_run_logs_by_id", "Read persisted logs by workflowId and runId."),
        )
        "list_runs" -> listOf(
            IpekMcpNextAction("list_workflow_runs", "List persisted runs reliably by workflowId."),
        )
        "list_marketplace_catalog" -> listOf(
            IpekMcpNextAction("search_marketplace", "Search the public marketplace with an optional query."),
        )
        else -> emptyList()
    }

    /**
     * Produces 64 lowercase hex characters from the UTF-8 bytes. The result is the contentHash
     * that patch and acknowledge compare with expectedRevision, so agents must echo it exactly.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256")
            .digest(text.toByteArray(Charsets.UTF_8))
            .joinToString(separator = "") { byte -> "%02x".format(byte) }

    /**
     * The enum values are copied in list order into the JSON Schema enum array.
     */
    private fun enumStringSchema(values: List<String>, description: String) = buildJsonObject {
        put("type", "string")
        put("description", description)
        put("enum", buildJsonArray { values.forEach { add(JsonPrimitive(it)) } })
    }

    private fun integerSchema(description: String) = buildJsonObject {
        put("type", "integer")
        put("description", description)
    }

    private fun stringSchema(description: String) = buildJsonObject {
        put("type", "string")
        put("description", description)
    }

    private fun booleanSchema(description: String) = buildJsonObject {
        put("type", "boolean")
        put("description", description)
    }

    /**
     * Returns null when the key is absent, holds JSON null, or holds an object or array, because
     * the safe cast only accepts primitives.
     */
    private fun JsonObject.stringArg(key: String): String? =
        (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Returns null unless the primitive parses as a boolean. Callers compare the result with ==
     * true, so absent or unparseable flags count as false.
     */
    private fun JsonObject.booleanArg(key: String): Boolean? =
        (this[key] as? JsonPrimitive)?.booleanOrNull

    /**
     * A null snapshot reads as empty text. The view branch builds the body, and the activity
     * overview then adds up to 100 redacted pending changes, the review token and the last-review
     * time. Reading never applies a review, so pending changes stay pending. For example, a blank
     * responseView becomes full.
     */
    private suspend fun readProjectDocument(
        arguments: JsonObject = JsonObject(emptyMap()),
        successMessage: String = "Loaded the project document.",
    ): IpekMcpContextResult {
        val snapshot = projectPlanMemoryService.loadPlan()
        val documentText = snapshot?.markdown.orEmpty()
        // Views are matched after trimming and lowercasing, so "Index" selects the index.
        val responseView = arguments.stringArg("responseView")?.trim()?.lowercase().orEmpty().ifBlank { "full" }
        val result = when (responseView) {
            "full" -> projectDocumentResult(
                document = documentText,
                baseMessage = successMessage,
                offsetChars = arguments["offsetChars"]?.jsonPrimitive?.intOrNull,
                maxChars = arguments["maxChars"]?.jsonPrimitive?.intOrNull,
                defaultLimitChars = null,
                view = "full",
            )

            "index" -> projectDocumentIndexResult(documentText)
            "section" -> projectDocumentSectionResult(documentText, arguments.stringArg("section"), arguments)
            else -> IpekMcpContextResult(
                ok = false,
                message = "Unknown Project Document responseView '$responseView'.",
                errorCode = "invalid_argument",
                emptyList(),
                nextActions = listOf(IpekMcpNextAction(toolName = "get_project_document", reason = "Choose responseView=full, index, or section.")),
            )
        }
        // A failed overview load is reported in the message instead of failing the read.
        val overviewResult = runCatching { activityTracker?.loadOverview() }
        // When no tracker is configured, runCatching succeeds with null, so the read adds no
        // warning and returns an empty pending list. Only a thrown load adds the retry notice.
        val overview = overviewResult.getOrNull()
        val message = result.message + if (overviewResult.isFailure) {
            " Latest changes could not be checked; an empty pending list is not evidence that the document is current. Retry this read."
        } else ""
        // copy keeps the body, paging fields and contentHash from the view result and overlays
        // only the time and review fields.
        return result.copy(
            message = message,
            updatedAtEpochMs = snapshot?.updatedAt,
            pendingChanges = overview?.pending?.take(100)?.map { redactPendingChange(it) }.orEmpty(),
            reviewToken = overview?.reviewToken,
            lastReviewedAtEpochMs = overview?.lastReviewedAt,
        )
    }

    // Marks pending changes as reviewed once the caller proves it read the current document.
    private suspend fun acknowledgeProjectChanges(arguments: JsonObject): IpekMcpContextResult = projectPlanMemoryService.withLock withPlanLock@{
        // Runs under the plan lock, so a patch cannot change the text between this hash check and
        // applyReview. The hash is taken of the raw markdown, matching the contentHash from a
        // read.
        val documentText = fetchPlanMarkdown()
        val expectedRevision = arguments.stringArg("expectedRevision")
        val reviewToken = arguments.stringArg("reviewToken")
        // The three preconditions share one error code. A stale hash, a blank token and a missing
        // confirmReview all return the current document with review_precondition_failed, so the
        // agent can re-read and retry.
        if (expectedRevision != sha256(documentText) || reviewToken.isNullOrBlank() || arguments.booleanArg("confirmReview") != true) {
            return@withPlanLock projectDocumentResult(
                document = documentText,
                baseMessage = "Read the current Project document and pending changes, then provide its contentHash, reviewToken and confirmReview=true.",
                false,
                errorCode = "review_precondition_failed",
            )
        }
        // Availability is checked only after the preconditions pass, so a stale request without a
        // tracker still reports review_precondition_failed.
        val tracker = activityTracker ?: return@withPlanLock projectDocumentResult(
            document = documentText,
            baseMessage = "Project change review is unavailable.",
            false,
            errorCode = "review_unavailable",
        )
        // The count that applyReview returns appears in the success message. Any exception it
        // throws is reported as invalid_review_token, and the document is left untouched.
        val applied = runCatching {
            tracker.applyReview(reviewToken)
        }.getOrElse {
            return@withPlanLock projectDocumentResult(
                document = documentText,
                baseMessage = "Invalid or unavailable review token.",
                false,
                errorCode = "invalid_review_token",
            )
        }
        // The plan is reloaded and the overview refreshed after the review, so the reply lists
        // only the changes still pending and carries a fresh token.
        val snapshot = projectPlanMemoryService.loadPlan()
        val overview = tracker.refreshOverview()
        // The document text is unchanged, so the contentHash here equals the expectedRevision the
        // caller sent.
        projectDocumentResult(documentText, "Reviewed $applied project change(s); document text was unchanged.").copy(
            updatedAtEpochMs = snapshot?.updatedAt,
            pendingChanges = overview.pending.take(100).map { redactPendingChange(it) },
            reviewToken = overview.reviewToken,
            lastReviewedAtEpochMs = overview.lastReviewedAt,
        )
    }

    // Applies a Project Document patch: checks the expected revision and the review token, saves or deletes
    // the document, and builds the reply with the project changes that still await review.
    private suspend fun patchProjectDocument(arguments: JsonObject): IpekMcpContextResult {
        // The lambda's value is the method's result. Each return@withPlanLock leaves the locked
        // block early with a failure built by patchFailure.
        return projectPlanMemoryService.withLock withPlanLock@{
            val current = fetchPlanMarkdown()
            val currentRevision = sha256(current)
            val expectedRevision = arguments.stringArg("expectedRevision")?.trim()
            val deleteDocument = arguments.booleanArg("deleteDocument") == true
            // Every rejection goes through this helper. It records an audit entry with ok=false,
            // returns the unchanged current document with the error code, and suggests re-reading.
            // deleteRequested marks the audit entry as destructive.
            fun patchFailure(errorCode: String, message: String, deleteRequested: Boolean = false): IpekMcpContextResult {
                auditProjectDocumentPatch(deleteRequested, false, errorCode, message)
                return projectDocumentResult(
                    current,
                    message,
                    false,
                    errorCode,
                    listOf(
                        IpekMcpNextAction(
                            "get_project_document",
                            "Read the latest Project Document revision before retrying.",
                        ),
                    ),
                )
            }
            // The checks run in a fixed order: missing revision, then missing confirmation, then a
            // stale revision. So a stale call without confirmPatch gets confirmation_required.
            if (expectedRevision.isNullOrBlank()) {
                return@withPlanLock patchFailure("invalid_argument", "patch_project_document requires expectedRevision from get_project_document.")
            }
            if (arguments.booleanArg("confirmPatch") != true) {
                return@withPlanLock patchFailure("confirmation_required", "patch_project_document requires confirmPatch=true.", deleteDocument)
            }
            if (expectedRevision != currentRevision) {
                return@withPlanLock patchFailure("revision_mismatch", "Project Document revision mismatch. Expected $expectedRevision but current revision is $currentRevision.", deleteDocument)
            }
            // A supplied token is only validated before the write. It is applied after a
            // successful save, so a rejected token never leaves a half-finished review. Without a
            // tracker, error() throws here and the call fails with invalid_review_token.
            val reviewToken = arguments.stringArg("reviewToken")
            if (reviewToken != null) {
                try {
                    (activityTracker ?: error("Project change review is unavailable.")).checkReviewToken(reviewToken)
                } catch (e: Exception) {
                    return@withPlanLock patchFailure("invalid_review_token", "Invalid project change review token.")
                }
            }
            // A blank section counts as no section, so the call patches the whole document.
            val section = arguments.stringArg("section")?.trim()?.takeIf(String::isNotBlank)
            val upsertSection = arguments.booleanArg("upsertSection") == true
            val deleteSection = arguments.booleanArg("deleteSection") == true
            val replacement = arguments.stringArg("markdown")
            // Argument rules: deleteDocument must stand alone, deleteSection needs a section and
            // no markdown, and every other call needs non-blank markdown. For example,
            // deleteSection=true with section="Risks" passes, while the same call with markdown
            // fails.
            if (deleteDocument && (replacement != null || section != null || upsertSection || deleteSection)) {
                return@withPlanLock patchFailure("invalid_argument", "deleteDocument=true cannot be combined with markdown, section, upsertSection, or deleteSection.", true)
            }
            if (deleteSection && section == null) {
                return@withPlanLock patchFailure("invalid_argument", "deleteSection=true requires section=<heading>.", true)
            }
            if (deleteSection && replacement != null) {
                return@withPlanLock patchFailure("invalid_argument", "Provide either deleteSection=true or markdown, not both.", true)
            }
            // Blank markdown fails here, so a whole-document replacement cannot empty the
            // document; only deleteDocument does that.
            if (!deleteDocument && !deleteSection && replacement.isNullOrBlank()) {
                return@withPlanLock patchFailure("invalid_argument", "patch_project_document requires non-empty markdown unless deleteDocument=true.")
            }
            // This checks the raw argument. The check at 852 measures the finished document,
            // because a section patch can push the whole document over the limit.
            if ((replacement?.length ?: 0) > 200_000) {
                return@withPlanLock patchFailure("content_too_large", "Project Document updates are limited to 200000 characters.")
            }
            // replacementText is always the complete next document. For a section patch,
            // patchMarkdownSection splices the section into the current text, or appends it when
            // upsertSection is set.
            val replacementText = when {
                deleteDocument -> ""
                section != null -> {
                    val patch = current.patchMarkdownSection(section, replacement, deleteSection, upsertSection)
                    val patchError = patch.error
                    if (patchError != null) {
                        return@withPlanLock patchFailure(patchError.code, patchError.message, deleteSection)
                    }
                    patch.markdown
                }
                else -> requireNotNull(replacement)
            }
            // Example: a 150,000-char document whose 5,000-char section is replaced by 60,000
            // chars becomes about 205,000 chars and is refused with content_too_large.
            if (replacementText.length > 200_000) {
                return@withPlanLock patchFailure("content_too_large", "Project Document updates are limited to 200000 characters.", deleteSection)
            }
            // A write failure other than coroutine cancellation becomes write_failed with the
            // exception message or class name. Cancellation is rethrown so the coroutine still
            // stops.
            val nextMarkdown = runCatching {
                if (deleteDocument) {
                    deletePlan()
                    ""
                } else {
                    savePlan(replacementText)
                    replacementText
                }
            }.getOrElse { error ->
                if (error is CancellationException) throw error
                return@withPlanLock patchFailure("write_failed", "Failed to update the Project Document: ${error.message ?: error::class.simpleName.orEmpty()}", deleteDocument || deleteSection)
            }
            val successMessage = when {
                deleteDocument -> "Deleted the Project Document."
                deleteSection -> "Deleted Project Document section '$section'."
                section != null -> "Updated Project Document section '$section'."
                else -> "Updated the Project Document."
            }
            // If redacting the saved text changes it, the redactor matched something in it. The
            // text is saved as sent, and only this notice is added to the reply.
            val safetyNotice = if (nextMarkdown.isNotEmpty() && redactor.redact(nextMarkdown) != nextMarkdown) {
                " Warning: the saved text contains a secret-like value. Ipek kept the local document unchanged but redacts that value from agent responses; remove credentials from the Project Document."
            } else ""
            val result = successMessage + safetyNotice
            // Success is audited before the review is applied, so the audit message carries
            // neither the review result nor the pending-change notice.
            auditProjectDocumentPatch(deleteDocument || deleteSection, true, null, result)
            // A failed review after a successful save does not undo the save; it only changes the
            // reply's suffix. With no token, reviewResult is null and no suffix is added.
            val reviewResult = reviewToken?.let { runCatching { activityTracker?.applyReview(it) } }
            val reviewedCount = reviewResult?.getOrNull()
            val overview = activityTracker?.refreshOverview()
            val pendingCount = overview?.pending?.size ?: 0
            val reviewSuffix = when {
                reviewResult?.isFailure == true -> " The document saved, but review acknowledgement failed; read pending changes again."
                reviewedCount != null -> " Reviewed $reviewedCount pending change(s)."
                else -> ""
            }
            val pendingNotice = if (pendingCount > 0) {
                " $pendingCount change(s) still await review and stay listed under Latest changes on the Overview screen. If this text already covers them, call acknowledge_project_changes with this response's contentHash and reviewToken."
            } else ""
            // The result is built from the new text, so its contentHash is the revision that
            // follows this patch. After deleteDocument it is the hash of the empty string, while
            // the returned block shows the placeholder text.
            val base = projectDocumentResult(
                nextMarkdown,
                result + reviewSuffix + pendingNotice,
            )
            val pendingChanges = overview?.pending?.take(100)?.map(::redactPendingChange).orEmpty()
            val returnedToken = overview?.reviewToken
            val cursor = overview?.lastReviewedAt
            // The action is pre-filled with the values acknowledgeProjectChanges checks: the hash
            // of the new text and the fresh token. It works only if nothing else writes to the
            // document first.
            val acknowledgeAction = if (pendingCount > 0 && returnedToken != null) {
                listOf(
                    IpekMcpNextAction(
                        "acknowledge_project_changes",
                        "Clear the $pendingCount pending change(s) once the document describes them.",
                        buildJsonObject {
                            put("expectedRevision", sha256(nextMarkdown))
                            put("reviewToken", returnedToken)
                            put("confirmReview", true)
                        },
                    ),
                )
            } else emptyList()
            base.copy(
                nextActions = base.nextActions + acknowledgeAction,
                pendingChanges = pendingChanges,
                reviewToken = returnedToken,
                lastReviewedAtEpochMs = cursor,
            )
        }
    }

  /**
   * Only the title is redacted; every other field of the item is copied as it is.
   */
  private fun redactPendingChange(change: ProjectActivityItem): ProjectActivityItem =
    change.copy(
      title = redactor.redact(change.title),
    )

  /**
   * Blank documents are replaced by a placeholder before redaction. Offsets, totals and chunks
   * count characters of the redacted text, but contentHash is taken over the raw document
   * argument, so it matches the hash the patch and acknowledge checks compute.
   */
  private fun projectDocumentResult(
    document: String,
    baseMessage: String,
    isError: Boolean = false,
    errorCode: String? = null,
    nextActions: List<IpekMcpNextAction> = emptyList(),
    offsetChars: Int? = null,
    maxChars: Int? = null,
    defaultLimitChars: Int? = null,
    view: String = "full",
  ): IpekMcpContextResult {
    // The placeholder is what the agent sees for an empty document, while contentHash still covers
    // the empty string.
    val originalDocument = document.ifBlank { "No project document has been created yet." }
    val redactedDocument = redactor.redact(originalDocument)
    // An offset past the end is clamped to the length, which returns an empty chunk with no
    // continuation.
    val offset = (offsetChars ?: 0).coerceIn(0, redactedDocument.length)
    // With no requested or default limit the whole document fits in one chunk.
    val maxLimit = if (maxChars == null && defaultLimitChars == null) redactedDocument.length.coerceAtLeast(1) else 50_000
    // With neither a request nor a default, the limit is the whole length (at least 1), so the
    // text comes back in one chunk. Otherwise the ceiling is 50,000. For example, a full read
    // asking for 100,000 gets 50,000, and a section read with no maxChars gets 16,000.
    val effectiveMax = (maxChars ?: defaultLimitChars ?: redactedDocument.length.coerceAtLeast(1)).coerceIn(1, maxLimit)
    val end = (offset + effectiveMax).coerceAtMost(redactedDocument.length)
    val chunk = redactedDocument.substring(offset, end)
    // Example: 120,000 redacted chars, offset 0, maxChars 30,000 gives end 30,000, nextOffset
    // 30,000, truncation true and one continuation action.
    val nextOffset = end.takeIf { it < redactedDocument.length }
    val hasMore = nextOffset != null
    val actions = buildList {
      addAll(nextActions)
      if (hasMore) {
        add(
          IpekMcpNextAction(
            toolName = "get_project_document",
            reason = "Continue reading the Project Document $view view.",
            arguments = buildJsonObject {
              // View names outside the four response views are section paths, so the continuation
              // asks for responseView=section with that path as the section.
              val continuationView = if (view in projectDocumentResponseViews) view else "section"
              put("responseView", continuationView)
              if (continuationView == "section") {
                put("section", view)
              }
              put("offsetChars", nextOffset)
              put("maxChars", effectiveMax)
            },
          ),
        )
      }
    }
    // referenceSection echoes the view. For a section read it is the heading path, which the
    // continuation turns back into section=<path>.
    return IpekMcpContextResult(
      ok = !isError,
      message = baseMessage,
      errorCode = errorCode,
      blocks = listOf(
        IpekMcpContextBlock(
          id = "project_document",
          title = "Project Document",
          kind = "project_document",
          content = chunk,
          priority = 10,
        ),
      ),
      nextActions = actions,
      referenceSection = view,
      contentHash = sha256(document),
      contentOffsetChars = offset,
      contentReturnedChars = chunk.length,
      contentTotalChars = redactedDocument.length,
      contentNextOffsetChars = nextOffset,
      contentTruncated = hasMore,
    )
  }

  /**
   * Lists one line per heading with its line span, for example "- Plan / Goals (12 lines)". The
   * index is not paged. contentTotalChars counts the raw document, and contentReturnedChars counts
   * the redacted index.
   */
  private fun projectDocumentIndexResult(document: String): IpekMcpContextResult {
    val content = if (document.isBlank()) {
      "No project document has been created yet."
    } else {
      val sections = document.markdownSections()
      if (sections.isEmpty()) {
        "No markdown headings found. Use responseView=full to read the document."
      } else {
        // The line count is endLine minus startLine, so it includes the heading line and any
        // nested subsections.
        sections.joinToString("\n") { section ->
          "- ${section.path} (${section.endLine - section.startLine} lines)"
        }
      }
    }
    // The suggested action names responseView=section without a section, so the agent must add one
    // of the listed paths before calling.
    val redactedContent = redactor.redact(content)
    return IpekMcpContextResult(
      ok = true,
      message = "Loaded the Project Document index.",
      blocks = listOf(
        IpekMcpContextBlock(
          id = "project_document_index",
          title = "Project Document Index",
          kind = "project_document_index",
          content = redactedContent,
          priority = 10,
        ),
      ),
      nextActions = listOf(
        IpekMcpNextAction(
          toolName = "get_project_document",
          reason = "Read a relevant section by heading before using old workflow details as active context.",
          arguments = buildJsonObject {
            put("responseView", "section")
          },
        ),
      ),
      referenceSection = "index",
      contentHash = sha256(document),
      contentTotalChars = document.length,
      contentReturnedChars = redactedContent.length,
      contentTruncated = false,
    )
  }

  /**
   * A blank document returns the placeholder with ok=true. A missing query or an unmatched heading
   * returns the index as an error so the agent can choose a heading. A match is paged with a
   * 16,000-char default.
   */
  private fun projectDocumentSectionResult(
    document: String,
    sectionQuery: String?,
    arguments: JsonObject,
  ): IpekMcpContextResult {
    if (document.isBlank()) {
      return projectDocumentResult(
        document = document,
        baseMessage = "No project document has been created yet.",
        view = "section",
      )
    }
    val query = sectionQuery?.trim().orEmpty()
    if (query.isBlank()) {
      return projectDocumentSectionError(
        document = document,
        message = "get_project_document responseView=section requires section=<heading>.",
        errorCode = "invalid_argument",
      )
    }
    // findMarkdownSection tries exact matches before partial ones, so the first section whose
    // normalized path or title contains the query is used only when no exact match exists.
    val section = findMarkdownSection(document.markdownSections(), query)
      ?: return projectDocumentSectionError(
        document = document,
        message = "No Project Document section matched '$query'.",
        errorCode = "section_not_found",
      )
    // contentHash is replaced with the hash of the whole document, so a section read still gives
    // the expectedRevision that a patch needs.
    return projectDocumentResult(
      document = section.content,
      baseMessage = "Loaded Project Document section '${section.title}'.",
      offsetChars = arguments["offsetChars"]?.jsonPrimitive?.intOrNull,
      maxChars = arguments["maxChars"]?.jsonPrimitive?.intOrNull,
      defaultLimitChars = 16_000,
      view = section.path,
    ).copy(
      contentHash = sha256(document),
    )
  }

  /**
   * Reuses the index view as the body of the failure, with ok=false and the caller's message and
   * code, so the listing of headings comes back with the error.
   */
  private fun projectDocumentSectionError(
    document: String,
    message: String,
    errorCode: String,
  ): IpekMcpContextResult {
    val index = projectDocumentIndexResult(document).copy(
      ok = false,
      message = message,
      errorCode = errorCode,
    )
    return index
  }

  /**
   * Each line that matches markdownHeadingPattern counts as a heading, including lines inside
   * fenced code blocks. Line indices come from lines(), which splits on \n, \r\n and \r.
   */
  private fun String.markdownSections(): List<MarkdownSection> {
    val lines = lines()
    val headings = lines.mapIndexedNotNull { index, line ->
      val match = markdownHeadingPattern.matchEntire(line) ?: return@mapIndexedNotNull null
      MarkdownHeading(
        lineIndex = index,
        level = match.groupValues[1].length,
        title = match.groupValues[2].trim(),
      )
    }
    return headings.mapIndexed { index, heading ->
      val endLine = headings
        .drop(index + 1)
        .firstOrNull { candidate -> candidate.level <= heading.level }
        ?.lineIndex
        ?: lines.size
      // The fold keeps a chain of strictly rising levels. Example: "# A", "## B", "# D", "### E"
      // gives E the candidates A, B and D. D trims the stack back to empty, so E's path is "D /
      // E".
      val ancestors = headings
        .take(index)
        .filter { candidate -> candidate.level < heading.level }
        .fold(emptyList<MarkdownHeading>()) { stack, ancestor ->
          val trimmedStack = stack.take(stack.indexOfLast { candidate -> candidate.level < ancestor.level } + 1)
          trimmedStack + ancestor
        }
      // content runs from the heading line up to endLine, so it includes nested subsections and
      // the heading itself.
      MarkdownSection(
        title = heading.title,
        path = listOf(ancestors.joinToString(" / ") { it.title }, heading.title)
          .filter(String::isNotBlank)
          .joinToString(" / "),
        level = heading.level,
        startLine = heading.lineIndex,
        endLine = endLine,
        content = lines.subList(heading.lineIndex, endLine).joinToString("\n"),
      )
    }
  }

  /**
   * Returns the whole patched document or an error that carries the unchanged text. A missing
   * section is an error for deletes, and for replacements without upsert. With upsert, it is
   * appended at the end.
   */
  private fun String.patchMarkdownSection(
    heading: String,
    content: String?,
    remove: Boolean,
    upsert: Boolean,
  ): MarkdownPatchResult {
    val sections = markdownSections()
    val section = findMarkdownSection(sections, heading)
    // patchProjectDocument only calls this with non-null content unless remove is set, so the
    // requireNotNull on the upsert path holds.
    if (section == null) {
      if (remove) {
        return MarkdownPatchResult(
          markdown = this,
          error = MarkdownPatchFailure(
            code = "section_not_found",
            message = "No Project Document section matched '$heading'.",
          ),
        )
      }
      if (!upsert) {
        return MarkdownPatchResult(
          markdown = this,
          error = MarkdownPatchFailure(
            code = "section_not_found",
            message = "No Project Document section matched '$heading'. Set upsertSection=true to append it.",
          ),
        )
      }
      requireNotNull(content)
      return MarkdownPatchResult(appendMarkdownSection(heading = heading, content = content))
    }

    // Rejoining with \n turns any \r\n line endings in the rest of the document into \n.
    val lines = lines().toMutableList()
    val replacementLines = if (remove) {
      emptyList()
    } else {
      normalizedSectionReplacement(section, requireNotNull(content)).lines()
    }
    // Removing at the same index shifts the following lines up each time. Example: startLine 3 and
    // endLine 7 remove four lines at index 3, including any nested subsections.
    repeat(section.endLine - section.startLine) {
      lines.removeAt(section.startLine)
    }
    lines.addAll(section.startLine, replacementLines)
    // Trailing whitespace is trimmed, so the patched document never ends in blank lines.
    return MarkdownPatchResult(lines.joinToString("\n").trimEnd())
  }

  /**
   * If the content starts with its own heading, it is used as is, and that heading may change the
   * section's level or title. Otherwise the original heading is put back. Example: "## Goals"
   * patched with "Ship it" becomes "## Goals\n\nShip it".
   */
  private fun normalizedSectionReplacement(section: MarkdownSection, content: String): String {
    val trimmed = content.trim()
    val firstLine = trimmed.lineSequence().firstOrNull { it.isNotBlank() }
    return if (firstLine != null && markdownHeadingPattern.matches(firstLine)) {
      trimmed
    } else {
      val heading = "#".repeat(section.level) + " " + section.title
      "$heading\n\n$trimmed"
    }.trimEnd()
  }

  /**
   * A new section gets a level-2 heading made from the query text unless the content brings its
   * own. A path query such as "Workflows / Intake" becomes that literal heading.
   */
  private fun String.appendMarkdownSection(heading: String, content: String): String {
    val trimmed = content.trim()
    val firstLine = trimmed.lineSequence().firstOrNull { it.isNotBlank() }
    val section = if (firstLine != null && markdownHeadingPattern.matches(firstLine)) {
      trimmed
    } else {
      "## ${heading.trim()}\n\n$trimmed"
    }
    // Blank parts are dropped, so appending to an empty document yields only the new section, with
    // no leading blank lines.
    return listOf(trimEnd(), section).filter(String::isNotBlank).joinToString("\n\n")
  }


    // Exact path match first, then exact title, then partial path and partial title matches.
    private fun findMarkdownSection(sections: List<MarkdownSection>, heading: String): MarkdownSection? {
        // Example: the query "zendesk" matches no path or title exactly. The path "Workflows /
        // Zendesk feedback workflow" normalizes to a string containing "zendesk", so that section
        // is chosen. Among equal matches, the first in document order wins.
        val wanted = normalizeHeading(heading)
        if (wanted.isEmpty()) {
            return sections.firstOrNull { it.path == heading.trim() }
                ?: sections.firstOrNull { it.title == heading.trim() }
        }
        return sections.firstOrNull { normalizeHeading(it.path) == wanted }
            ?: sections.firstOrNull { normalizeHeading(it.title) == wanted }
            ?: sections.firstOrNull { normalizeHeading(it.path).contains(wanted) }
            ?: sections.firstOrNull { normalizeHeading(it.title).contains(wanted) }
    }

    /**
     * Lowercasing happens first, then the pattern keeps only letters and digits in any script.
     * Every other run of characters becomes one space, so "API_v2 — Notes" becomes "api v2 notes".
     */
    private fun normalizeHeading(heading: String): String =
        heading.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ")
            .trim()

    /**
     * Records one audit entry for each patch attempt, successful or not. The workflow and worker
     * fields are always null for document patches. Nothing is recorded when no audit log is
     * configured.
     */
    private fun auditProjectDocumentPatch(
        destructive: Boolean,
        ok: Boolean,
        errorCode: String?,
        message: String,
    ) {
        auditLog?.record(
            toolName = "patch_project_document",
            workflowId = null,
            workerId = null,
            destructive = destructive,
            ok = ok,
            errorCode = errorCode,
            message = message,
        )
    }

    private fun readMcpAuditLog(): IpekMcpContextResult {
        val entries = auditLog?.entries().orEmpty()
        val body = if (entries.isEmpty()) {
            "No MCP mutating calls have been recorded."
        } else {
            // Entries come out in the order entries() returns them.
            entries.joinToString("\n") { entry ->
                buildList {
                    add("timestampEpochMs=${entry.timestampEpochMs}")
                    add("tool=${entry.toolName}")
                    add("workflowId=${entry.workflowId ?: "<none>"}")
                    entry.workerId?.let { add("workerId=$it") }
                    add("destructive=${entry.destructive}")
                    add("ok=${entry.ok}")
                    entry.errorCode?.let { add("errorCode=$it") }
                    add("message=${redactor.redact(entry.message)}")
                }.joinToString(" | ")
            }
        }
        return IpekMcpContextResult(
            ok = true,
            message = "Loaded ${entries.size} MCP audit entr${if (entries.size == 1) "y" else "ies"}.",
            blocks = listOf(
                IpekMcpContextBlock(
                    id = "mcp_audit_log",
                    title = "MCP Audit Log",
                    kind = "mcp_audit_log",
                    content = body,
                    priority = 10,
                )
            )
        )
    }

    /**
     * Used for the context tools: no properties and no extra fields, which matches readTool
     * passing them no arguments.
     */
    private fun emptyObjectSchema(): JsonObject = buildJsonObject {
        put("type", "object")
        put("properties", buildJsonObject {})
        put("additionalProperties", false)
    }

    /**
     * Lists every field an IpekMcpContextResult can fill. Only ok, message and blocks are
     * required, because the paging, hash and review fields appear only on some replies.
     */
    private fun contextOutputSchema(): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") {
            putJsonObject("ok") { put("type", "boolean") }
            putJsonObject("message") { put("type", "string") }
            putJsonObject("errorCode") { put("type", "string") }
            putJsonObject("blocks") { put("type", "array") }
            putJsonObject("nextActions") { put("type", "array") }
            putJsonObject("sdkVersion") { put("type", "string") }
            putJsonObject("referenceSection") { put("type", "string") }
            putJsonObject("contentHash") { put("type", "string") }
            putJsonObject("updatedAtEpochMs") {
                put("type", "integer")
                put("description", "When the Project document content last changed, as Unix epoch milliseconds. Does not imply it reflects all project changes.")
            }
            putJsonObject("pendingChanges") { put("type", "array") }
            putJsonObject("reviewToken") { put("type", "string") }
            putJsonObject("lastReviewedAtEpochMs") { put("type", "integer") }
            putJsonObject("contentOffsetChars") { put("type", "integer") }
            putJsonObject("contentReturnedChars") { put("type", "integer") }
            putJsonObject("contentTotalChars") { put("type", "integer") }
            putJsonObject("contentNextOffsetChars") { put("type", "integer") }
            putJsonObject("contentTruncated") { put("type", "boolean") }
        }
        // The other fields are optional because error replies and context reads often leave them
        // unset.
        putJsonArray("required") {
            add(JsonPrimitive("ok"))
            add(JsonPrimitive("message"))
            add(JsonPrimitive("blocks"))
        }
        put("additionalProperties", false)
    }

    /**
     * Versions are sorted by their label as plain strings, so "10" sorts before "9". Each version
     * is written as label:STATUS inside brackets after the package id and display name.
     */
    private fun IndexedWorkerPluginPackage.workerPackageLine(): String {
        val versionLabels = manifest.versions
            .sortedBy { it.versionLabel }
            .joinToString(", ") { it.versionLabel + ":" + it.status.name }
        return "- ${manifest.workerPluginId}: ${manifest.displayName}; versions=[$versionLabels]"
    }

    private fun Byte.hex(): String = "%02x".format(this)

    /**
     * Indents two spaces per level below 1. Example: a level-3 "Goals" with 120 chars becomes four
     * spaces, then "- ### Goals (section=\"Goals\", chars=120)".
     */
    private fun MarkdownSection.sectionIndexLine(): String {
        val indent = "  ".repeat((level - 1).coerceAtLeast(0))
        return "$indent- ${"#".repeat(level)} $title (section=\"$title\", chars=${content.length})"
    }


    /**
     * startLine is inclusive and endLine exclusive, both indices into lines(). path is the " /
     * "-joined chain of ancestor titles ending in this title.
     */
    private data class MarkdownSection(
        val title: String,
        val path: String,
        val level: Int,
        val startLine: Int,
        val endLine: Int,
        val content: String,
    )

    /**
     * level is the count of leading '#' characters, 1 to 6, and title is trimmed.
     */
    private data class MarkdownHeading(
        val lineIndex: Int,
        val level: Int,
        val title: String,
    )

    /**
     * When error is set, markdown is the untouched input text.
     */
    private data class MarkdownPatchResult(
        val markdown: String,
        val error: MarkdownPatchFailure? = null,
    )

    private data class MarkdownPatchFailure(
        val code: String,
        val message: String,
    )

    companion object {
        /**
         * Matches one to six '#' followed by whitespace and a title; the lazy group leaves
         * trailing spaces out. "#Title" and seven hashes do not match.
         */
        val markdownHeadingPattern = Regex("""^(#{1,6})\s+(.+?)\s*$""")
        /**
         * Consulted only to build continuations: a view outside this list is treated as a section
         * path.
         */
        val projectDocumentResponseViews = listOf("status", "index", "section", "full")
        const val GetProjectDocumentToolName = "get_project_document"
        const val PatchProjectDocumentToolName = "patch_project_document"
        const val AcknowledgeProjectChangesToolName = "acknowledge_project_changes"
        const val SelectedWorkflowToolName = "get_selected_workflow_context"
        /**
         * Accepted by readTool and mapped to SelectedWorkflowToolName, but not listed by
         * listTools.
         */
        const val LegacySelectedWorkflowToolName = "get_workflow"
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
        /**
         * The tool-call ceiling for maxChars stays at MaxSdkToolChars, and only resource reads
         * reach this larger value.
         */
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
         * Drives the responseView enum that the read schema advertises.
         */
        private val ProjectDocumentResponseViews = listOf(
            ProjectDocumentResponseViewFull,
            ProjectDocumentResponseViewIndex,
            ProjectDocumentResponseViewSection,
        )

        const val AuthoringBundleSection = "authoring"
        /**
         * Every name here must be a key of buildSections() to resolve; an unknown name reaches the
         * invalid_argument branch of readWorkerSdkReference.
         */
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
         * A linked map, so listTools lists the context tools in this order. Every key also needs
         * an entry in toolDescriptions.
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

        /**
         * listTools reads these with getValue, so a missing entry throws while the list is being
         * built.
         */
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
         * Insertion order sets the order of listResources. Every key also needs entries in
         * resourceNames and resourceDescriptions.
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

        /**
         * Also covers the SDK URI, which listResources adds to the resourceContextKinds keys.
         */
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
         * A const val is inlined at compile time, so the tables above can reference it before this
         * declaration.
         */
        const val McpAuditLogResourceUri = "ipek://mcp/audit-log"

    }
}
