/*
 * Exposes four Marketplace tools to an MCP client: a free-text search across the catalog's
 * workers, workflows and project templates, a lookup of one listing, a worker install, and an add
 * of a catalog workflow into a workflow of the open project. listTools describes each tool's JSON
 * argument schema. callTool hands each call to runMarketplaceTool, which returns null for names it
 * does not own and runs the two changing tools under one shared Mutex. It also turns thrown
 * errors, other than cancellation, into ok=false results and records changing calls in the audit
 * log. Each tool asks the catalog repository for a snapshot on every call instead of holding one,
 * and install and add report their start and finish to the analytics tracker.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.data.marketplace.CatalogWorkflowEntry
import com.quameren.desktop.domain.catalog.PluginCatalogRepository
import com.quameren.desktop.domain.marketplace.MarketplaceListing
import com.quameren.desktop.domain.marketplace.MarketplaceWorkflowListing
import com.quameren.desktop.domain.marketplace.PluginInstallResult
import com.quameren.desktop.domain.marketplace.PluginInstaller
import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.projectpackage.MarketplaceProjectListing
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Dispatches one call by name. The lock covers only the two changing tools, so searches and
 * listing reads still run while an install or add is in progress, but an install and an add never
 * overlap.
 */
private suspend fun IpekMcpMarketplaceService.runMarketplaceTool(
    toolName: String,
    arguments: JsonObject
): IpekMcpMarketplaceToolCallResult? {
    // Unknown names return before any lock, tool code or audit entry is touched.
    if (toolName !in toolNames) return null
    val result = try {
        when (toolName) {
            "search_marketplace" -> search(arguments)
            "get_marketplace_listing" -> getListing(arguments)
            "add_marketplace_workflow" -> installMutex.withLock { addMarketplaceWorkflow(arguments) }
            "install_marketplace_worker" -> installMutex.withLock { installMarketplaceWorker(arguments) }
            else -> throw IllegalArgumentException("Unsupported marketplace tool: $toolName")
        }
    } catch (error: CancellationException) {
        // Cancellation is rethrown so the calling coroutine still stops; without this branch the
        // Throwable catch below would turn it into a tool_error result.
        throw error
    } catch (error: Throwable) {
        // Any other Throwable from a tool becomes an ok=false result instead of propagating.
        IpekMcpMarketplaceResult(
            ok = false,
            message = error.message ?: "Ipek MCP marketplace tool failed.",
            errorCode = "tool_error"
        )
    }
    // The audit entry is written after the tool has run, so every changing call is recorded,
    // including calls rejected for a missing argument and failed installs. The worker field takes
    // pluginId for installs and falls back to flowId for workflow adds.
    if (toolName in IpekMcpMarketplaceService.mutatingToolNames) {
        auditLog?.record(
            toolName = toolName,
            workflowId = arguments.string("workflowId"),
            workerId = arguments.string("pluginId") ?: arguments.string("flowId"),
            destructive = false,
            ok = result.ok,
            errorCode = result.errorCode,
            message = result.message
        )
    }
    // isError mirrors ok, so every ok=false result is flagged as an MCP tool error, whether a tool
    // returned it or it was built from a caught error.
    return IpekMcpMarketplaceToolCallResult(
        result = result,
        isError = !result.ok
    )
}

/**
 * The Marketplace tools of the MCP server: search the catalog's workers, workflows and project
 * templates, read one listing, install a catalog worker into the library, and add a catalog
 * workflow to a workflow of the open project.
 */
class IpekMcpMarketplaceService(
    private val catalogRepository: PluginCatalogRepository,
    private val packageManager: WorkerPluginPackageManager,
    /** Installs a catalog worker's package into the worker library. */
    private val catalogUseCase: PluginInstaller,
    /** Adds the catalog workflow to the workflow with the given id in the open project. */
    private val importWorkflow: suspend (CatalogWorkflowEntry, String) -> WorkflowInstallOutcome,
    private val analyticsTracker: AnalyticsTracker?,
    internal val auditLog: IpekMcpAuditLog?,
    /** True while the workflow with this id has a run in progress; it is not changed then. */
    private val isMarketplaceAccessAllowed: (String) -> Boolean,
    private val getProjectWorkflows: suspend () -> List<Workflow>,
    private val resolveProjectScope: (Project) -> AutoCloseable?,
) {
    /**
     * The names this service answers to; runMarketplaceTool checks membership before dispatching.
     */
    internal val toolNames: Set<String> = listOf(SEARCH, GET_LISTING, ADD_WORKFLOW, INSTALL_WORKER).toSet()

    /** Worker installs and workflow adds run one at a time. */
    internal val installMutex = Mutex()

    /**
     * Each definition carries a JSON Schema for its arguments. Only the two changing tools set
     * readOnlyHint false and openWorldHint true; install is marked idempotent and add is not.
     */
    fun listTools(): List<IpekMcpToolDefinition> = listOf(
        IpekMcpToolDefinition(
            SEARCH,
            "Search the public Marketplace catalog for workers, workflows and project templates by " +
                "name, description, category and tags. Without a query it lists everything.",
            "Search Marketplace",
            objectSchema(
                emptyList(),
                "query" to stringSchema("Words to match; every word must match somewhere."),
                "kind" to stringSchema("worker, workflow or project; default all."),
                "limit" to integerSchema("Most matches to return, 1–$MAX_LIMIT; default $DEFAULT_LIMIT."),
            ),
        ),
        IpekMcpToolDefinition(
            GET_LISTING,
            "Read one Marketplace listing: its description, publisher, license, parameters, README " +
                "and, for a workflow, the workers it pins.",
            "Get Marketplace Listing",
            objectSchema(
                listOf("id"),
                "id" to stringSchema("Worker pluginId, workflow flowId or project template id from search_marketplace."),
                "kind" to stringSchema("worker, workflow or project, when the id alone is ambiguous."),
            ),
        ),
        IpekMcpToolDefinition(
            INSTALL_WORKER,
            "Install (or update to) the latest catalog version of a Marketplace worker into the worker library.",
            "Install Marketplace Worker",
            objectSchema(listOf("pluginId"), "pluginId" to stringSchema("The worker's pluginId.")),
            readOnlyHint = false,
            idempotentHint = true,
            openWorldHint = true,
        ),
        IpekMcpToolDefinition(
            ADD_WORKFLOW,
            "Add a Marketplace workflow to a workflow of the open project; missing pinned workers are downloaded.",
            "Add Marketplace Workflow",
            objectSchema(
                listOf("flowId", "workflowId"),
                "flowId" to stringSchema("The catalog workflow's flowId."),
                "workflowId" to stringSchema("Id of the project workflow to add it to."),
            ),
            readOnlyHint = false,
            idempotentHint = false,
            openWorldHint = true,
        ),
    )

    /** Null for a tool name this service does not own. [origin] names the calling client. */
    suspend fun callTool(toolName: String, arguments: JsonObject, origin: String): IpekMcpMarketplaceToolCallResult? =
        runMarketplaceTool(toolName, arguments)

    /**
     * Matches are ordered workers first, then workflows, then project templates, each in snapshot
     * order, so a small limit fills from the earlier kinds first. totalMatches counts every match,
     * while returned and truncated tell the client how many were cut.
     */
    internal suspend fun search(arguments: JsonObject): IpekMcpMarketplaceResult {
        // Splitting on whitespace yields an empty first word for a query with leading spaces: for
        // example, "  pdf ocr" gives "", "pdf" and "ocr", and the blank filter drops the "". A
        // missing or all-blank query leaves no words, which lists every candidate.
        val words = arguments.string("query")?.lowercase()?.split(Regex("\\s+"))?.filter { it.isNotBlank() }.orEmpty()
        val kind = arguments.string("kind")?.lowercase()
        // The kind is checked before the catalog is loaded, so a bad kind costs no repository
        // call.
        if (kind != null && kind !in KINDS) {
            return IpekMcpMarketplaceResult(ok = false, message = "kind must be worker, workflow or project.", errorCode = "invalid_argument")
        }
        // Out-of-range limits are clamped rather than rejected: 0 becomes 1, 500 becomes 100, and
        // no limit gives 20.
        val limit = (arguments.int("limit") ?: DEFAULT_LIMIT).coerceIn(1, MAX_LIMIT)
        val snapshot = catalogRepository.loadSnapshot()
        val candidates = buildList {
            if (kind == null || kind == KIND_WORKER) addAll(snapshot.listings.map(::workerItem))
            if (kind == null || kind == KIND_WORKFLOW) addAll(snapshot.workflowListings.map(::workflowItem))
            if (kind == null || kind == KIND_PROJECT) addAll(snapshot.projectListings.map(::projectItem))
        }
        // Items where some word matches no field are dropped; the rest carry the names of the
        // fields that matched.
        val matches = candidates.mapNotNull { item -> matchedFields(item, words)?.let { item.copy(matchedFields = it) } }
        val returned = matches.take(limit)
        // Availability is reported as the snapshot's enum name in lower case.
        val availability = snapshot.availability.name.lowercase()
        return IpekMcpMarketplaceResult(
            ok = true,
            message = if (matches.isEmpty()) "No Marketplace listing matches." else "${matches.size} Marketplace listing(s) match.",
            availability = availability,
            totalMatches = matches.size,
            returned = returned.size,
            truncated = returned.size < matches.size,
            items = returned,
        )
    }

    /**
     * Looks the id up case-insensitively among workers, then workflows, then project templates,
     * and returns the first hit. With no kind, a worker therefore shadows a workflow or template
     * that shares its id. A kind outside the three skips every branch and ends in not_found rather
     * than invalid_argument.
     */
    internal suspend fun getListing(arguments: JsonObject): IpekMcpMarketplaceResult {
        val id = arguments.string("id") ?: return missing("id")
        val kind = arguments.string("kind")?.lowercase()
        val snapshot = catalogRepository.loadSnapshot()
        if (kind == null || kind == KIND_WORKER) {
            snapshot.listings.firstOrNull { it.pluginId.equals(id, ignoreCase = true) }?.let { listing ->
                val detail = catalogRepository.loadListing(listing.entry)
                val readme = detail?.listing?.readme
                // The README is cut at 8,000 characters and the source at 16,000: a
                // 9,000-character README returns its first 8,000 with readmeTruncated true. The
                // catalog entry's license takes precedence over the detail's.
                return IpekMcpMarketplaceResult(
                    ok = true,
                    message = "Marketplace worker ${listing.entry.displayName}.",
                    listing = IpekMcpMarketplaceListingDetail(
                        item = workerItem(listing),
                        readme = readme?.take(MAX_README),
                        readmeTruncated = (readme?.length ?: 0) > MAX_README,
                        sourceCode = detail?.sourceCode?.take(MAX_SOURCE),
                        sourceCodeTruncated = (detail?.sourceCode?.length ?: 0) > MAX_SOURCE,
                        license = listing.entry.license ?: detail?.listing?.license,
                        publisher = listing.entry.publisher?.name,
                        author = detail?.listing?.author,
                        homepage = detail?.listing?.homepage,
                    ),
                )
            }
        }
        if (kind == null || kind == KIND_WORKFLOW) {
            snapshot.workflowListings.firstOrNull { it.flowId.equals(id, ignoreCase = true) }?.let { listing ->
                val entry = listing.entry
                // Installed versions are read from the package manager only on this branch, since
                // only the dependency list needs them.
                val installed = installedVersions()
                // A pinned worker counts as installed only when its exact version number is in the
                // library; plugin ids are matched exactly here, unlike the case-insensitive
                // catalog lookup. For example, a pin of version 3 with versions 1 and 2 installed
                // reports installed false.
                return IpekMcpMarketplaceResult(
                    ok = true,
                    message = "Marketplace workflow ${entry.displayName.ifBlank { entry.flowId }}.",
                    listing = IpekMcpMarketplaceListingDetail(
                        item = workflowItem(listing),
                        license = entry.license,
                        publisher = entry.publisher?.name,
                        dependencies = entry.workers.map { worker ->
                            IpekMcpWorkflowDependency(
                                pluginId = worker.pluginId,
                                version = worker.version,
                                displayName = worker.displayName,
                                installed = worker.version in installed[worker.pluginId].orEmpty(),
                            )
                        },
                    ),
                )
            }
        }
        if (kind == null || kind == KIND_PROJECT) {
            // Project templates add only license and publisher to the summary item.
            snapshot.projectListings.firstOrNull { it.entry.projectTemplateId.equals(id, ignoreCase = true) }?.let { listing ->
                return IpekMcpMarketplaceResult(
                    ok = true,
                    message = "Marketplace project template ${listing.entry.displayName.ifBlank { listing.entry.projectTemplateId }}.",
                    listing = IpekMcpMarketplaceListingDetail(
                        item = projectItem(listing),
                        license = listing.entry.license,
                        publisher = listing.entry.publisher?.name,
                    ),
                )
            }
        }
        return IpekMcpMarketplaceResult(ok = false, message = "No Marketplace listing has the id $id.", errorCode = "not_found")
    }

    /**
     * Finds the worker case-insensitively in the current snapshot, then hands its catalog entry to
     * the installer. It runs under installMutex when reached through runMarketplaceTool.
     */
    internal suspend fun installMarketplaceWorker(arguments: JsonObject): IpekMcpMarketplaceResult {
        val pluginId = arguments.string("pluginId") ?: return missing("pluginId")
        val listing = catalogRepository.loadSnapshot().listings.firstOrNull { it.pluginId.equals(pluginId, ignoreCase = true) }
            ?: return IpekMcpMarketplaceResult(ok = false, message = "The Marketplace has no worker $pluginId.", errorCode = "not_found")
        val name = listing.entry.displayName
        // The start event is tracked only after the listing is found, so missing arguments and
        // unknown ids send no analytics. Once install returns, the start is followed by exactly
        // one failed or completed event.
        analyticsTracker?.track(AnalyticsEvent.MARKETPLACE_INSTALL_STARTED)
        val result = catalogUseCase.install(listing.entry)
        analyticsTracker?.track(
            if (result is PluginInstallResult.Failed) AnalyticsEvent.MARKETPLACE_INSTALL_FAILED else AnalyticsEvent.MARKETPLACE_INSTALL_COMPLETED,
        )
        // Both success cases report ok=true, and an already installed worker is flagged rather
        // than treated as an error. A failure's reason becomes the message, with code
        // install_failed.
        return when (result) {
            is PluginInstallResult.Installed -> IpekMcpMarketplaceResult(
                ok = true,
                message = "Installed $name.",
                install = IpekMcpMarketplaceInstallReport(KIND_WORKER, result.pluginId, name, result.versionNumber, wasUpdate = result.wasUpdate),
            )
            is PluginInstallResult.AlreadyInstalled -> IpekMcpMarketplaceResult(
                ok = true,
                message = "$name is already installed.",
                install = IpekMcpMarketplaceInstallReport(KIND_WORKER, result.pluginId, name, result.versionNumber, alreadyInstalled = true),
            )
            is PluginInstallResult.Failed -> IpekMcpMarketplaceResult(ok = false, message = result.reason, errorCode = "install_failed")
        }
    }

    /**
     * Checks run in this order: arguments, then that the workflow exists in the open project, then
     * the predicate, and only then the catalog lookup. So an unknown workflowId is reported even
     * when the flowId is unknown too.
     */
    internal suspend fun addMarketplaceWorkflow(arguments: JsonObject): IpekMcpMarketplaceResult {
        val flowId = arguments.string("flowId") ?: return missing("flowId")
        val workflowId = arguments.string("workflowId") ?: return missing("workflowId")
        if (getProjectWorkflows().none { it.id == workflowId }) {
            return IpekMcpMarketplaceResult(ok = false, message = "The open project has no workflow $workflowId.", errorCode = "workflow_not_found")
        }
        // When the predicate returns true for this workflow id, the add is refused with
        // workflow_running before the catalog is read or anything is imported.
        if (isMarketplaceAccessAllowed(workflowId)) {
            return IpekMcpMarketplaceResult(ok = false, message = "The workflow is running; stop it before adding to it.", errorCode = "workflow_running")
        }
        val listing = catalogRepository.loadSnapshot().workflowListings.firstOrNull { it.flowId.equals(flowId, ignoreCase = true) }
            ?: return IpekMcpMarketplaceResult(ok = false, message = "The Marketplace has no workflow $flowId.", errorCode = "not_found")
        // A blank display name falls back to the flowId, both in messages and in the report.
        val name = listing.entry.displayName.ifBlank { listing.entry.flowId }
        analyticsTracker?.track(AnalyticsEvent.MARKETPLACE_WORKFLOW_ADD_STARTED)
        val outcome = importWorkflow(listing.entry, workflowId)
        analyticsTracker?.track(
            if (outcome is WorkflowInstallOutcome.WorkflowInstallFailed) AnalyticsEvent.MARKETPLACE_WORKFLOW_ADD_FAILED
            else AnalyticsEvent.MARKETPLACE_WORKFLOW_ADD_COMPLETED,
        )
        // The reported version is the listing's latest version, not a value taken from the
        // outcome. Each dependency becomes one line such as "PDF Reader pdf-reader v3: " followed
        // by its outcome. A credential with a blank label is named by its parameter path, so a
        // path of auth and token gives "auth.token (worker X)". A failure's stage name is passed
        // through as the error code.
        return when (outcome) {
            is WorkflowInstallOutcome.WorkflowInstallAdded -> IpekMcpMarketplaceResult(
                ok = true,
                message = "Added $name to ${outcome.workflow.name}.",
                install = IpekMcpMarketplaceInstallReport(
                    kind = KIND_WORKFLOW,
                    id = listing.entry.flowId,
                    displayName = name,
                    versionNumber = listing.entry.latestVersion,
                    workflowId = outcome.workflow.id,
                    addedWorkerIds = outcome.addedWorkerIds,
                    dependencies = outcome.checklist.dependencies.map { "${it.displayName} ${it.pluginId} v${it.version}: ${it.outcome}" },
                    requiredCredentials = outcome.checklist.requiredCredentials.map {
                        "${it.label.ifBlank { it.paramPath.joinToString(".") }} (worker ${it.worker})"
                    },
                    sampleImportDir = outcome.checklist.sampleImportDir,
                    warnings = outcome.checklist.warnings,
                ),
            )
            is WorkflowInstallOutcome.WorkflowInstallFailed -> IpekMcpMarketplaceResult(
                ok = false,
                message = outcome.reason,
                errorCode = outcome.failedStage,
            )
        }
    }

    /**
     * The shared result for an absent required argument, for example "flowId is required." with
     * code invalid_argument.
     */
    private fun missing(name: String) =
        IpekMcpMarketplaceResult(ok = false, message = "$name is required.", errorCode = "invalid_argument")

    /**
     * Maps each library worker's id to the set of its version numbers; if two packages share an
     * id, the later one in the list wins.
     */
    private suspend fun installedVersions(): Map<String, Set<Int>> =
        packageManager.listPackages().associate { pkg ->
            pkg.manifest.workerPluginId to pkg.manifest.versions.map { it.versionNumber }.toSet()
        }

    /**
     * Only worker items carry installedVersion, and a worker's display name is used as it is, with
     * no fallback to the id.
     */
    private fun workerItem(listing: MarketplaceListing) = IpekMcpMarketplaceItem(
        kind = KIND_WORKER,
        id = listing.pluginId,
        displayName = listing.entry.displayName,
        latestVersion = listing.entry.latestVersion,
        category = listing.entry.category,
        tags = listing.entry.tags,
        validated = listing.entry.validated,
        state = listing.state.name.lowercase(),
        installedVersion = listing.installedVersion,
        description = listing.entry.description,
    )

    /**
     * Workflow items give counts of workers, sample files and required credentials instead of an
     * installed version. They fall back to the flowId when the display name is blank.
     */
    private fun workflowItem(listing: MarketplaceWorkflowListing) = IpekMcpMarketplaceItem(
        kind = KIND_WORKFLOW,
        id = listing.flowId,
        displayName = listing.entry.displayName.ifBlank { listing.flowId },
        latestVersion = listing.entry.latestVersion,
        category = listing.entry.category,
        tags = listing.entry.tags,
        validated = listing.entry.validated,
        state = listing.state.name.lowercase(),
        description = listing.entry.description,
        workerCount = listing.entry.workers.size,
        sampleFileCount = listing.entry.sampleFileCount,
        requiredCredentialCount = listing.entry.requiredCredentialCount,
    )

    /**
     * Same shape as a workflow item, keyed by projectTemplateId and falling back to it for a blank
     * display name.
     */
    private fun projectItem(listing: MarketplaceProjectListing) = IpekMcpMarketplaceItem(
        kind = KIND_PROJECT,
        id = listing.entry.projectTemplateId,
        displayName = listing.entry.displayName.ifBlank { listing.entry.projectTemplateId },
        latestVersion = listing.entry.latestVersion,
        category = listing.entry.category,
        tags = listing.entry.tags,
        validated = listing.entry.validated,
        state = listing.state.name.lowercase(),
        description = listing.entry.description,
        workerCount = listing.entry.workers.size,
        sampleFileCount = listing.entry.sampleFileCount,
        requiredCredentialCount = listing.entry.requiredCredentialCount,
    )

    /** The fields every word matches in, or null when a word matches none. */
    private fun matchedFields(item: IpekMcpMarketplaceItem, words: List<String>): List<String>? {
        // No words means every item matches with an empty field list, which is how an empty query
        // lists everything.
        if (words.isEmpty()) return emptyList()
        // Insertion order here fixes the order of the reported fields. Tags are joined with
        // spaces, and since words hold no whitespace, a word cannot match across two tags.
        val fields = linkedMapOf(
            "name" to item.displayName.lowercase(),
            "id" to item.id.lowercase(),
            "description" to item.description.lowercase(),
            "category" to item.category.lowercase(),
            "tags" to item.tags.joinToString(" ").lowercase(),
        )
        val matched = linkedSetOf<String>()
        for (word in words) {
            // Matching is substring containment on lower-cased text, so "pdf" hits a name "PDF
            // Reader" and a tag "pdfs".
            val hits = fields.filterValues { word in it }.keys
            if (hits.isEmpty()) return null
            // Worked example: the words "pdf" and "ocr" against name "PDF Reader", id "pdf-reader"
            // and tag "ocr". The first word gives name and id, the second gives tags, so the
            // result is name, id, tags. A third word found in no field would return null.
            matched += hits
        }
        return matched.toList()
    }

    /**
     * Builds a JSON Schema object and omits the required array when it is empty, as for search.
     * Install yields {"type":"object","properties":{"pluginId":{...}},"required":["pluginId"]}.
     */
    private fun objectSchema(required: List<String>, vararg properties: Pair<String, JsonObject>): JsonObject = buildJsonObject {
        put("type", "object")
        putJsonObject("properties") { properties.forEach { (name, schema) -> put(name, schema) } }
        if (required.isNotEmpty()) putJsonArray("required") { required.forEach { add(JsonPrimitive(it)) } }
    }

    private fun stringSchema(description: String) = buildJsonObject {
        put("type", "string")
        put("description", description)
    }

    private fun integerSchema(description: String) = buildJsonObject {
        put("type", "integer")
        put("description", description)
    }

    companion object {
        /**
         * Tool names as MCP clients see them. The dispatch in runMarketplaceTool repeats these
         * strings as literals, so a rename here must be made there too.
         */
        const val SEARCH = "search_marketplace"
        const val GET_LISTING = "get_marketplace_listing"
        const val ADD_WORKFLOW = "add_marketplace_workflow"
        const val INSTALL_WORKER = "install_marketplace_worker"

        /** The tools that change the library or a workflow; their calls are audited. */
        val mutatingToolNames: Set<String> = setOf(ADD_WORKFLOW, INSTALL_WORKER)

        private const val KIND_WORKER = "worker"
        private const val KIND_WORKFLOW = "workflow"
        private const val KIND_PROJECT = "project"
        /**
         * The values accepted for search's kind argument; get_marketplace_listing compares against
         * the single constants instead.
         */
        private val KINDS = setOf(KIND_WORKER, KIND_WORKFLOW, KIND_PROJECT)
        /**
         * Search returns 20 matches by default and never more than 100.
         */
        private const val DEFAULT_LIMIT = 20
        private const val MAX_LIMIT = 100
        /**
         * Character caps on the README and source text returned by get_marketplace_listing.
         */
        private const val MAX_README = 8_000
        private const val MAX_SOURCE = 16_000
    }
}
