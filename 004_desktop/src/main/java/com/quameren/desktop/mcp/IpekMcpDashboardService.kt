/*
 * Exposes a project's dashboard lifecycle and its hosted publication as MCP tools. listTools
 * advertises each tool with a JSON schema built by the companion helpers. callTool routes a call
 * by name to a private handler, which reads its arguments, resolves the open project's
 * DashboardStore and wraps the outcome with ok or failure. The stages run in order: source edits,
 * declaration, candidate build, preview, activation, local snapshot, then hosted publish, rollback
 * or unpublish. Each later stage checks hashes, revisions or generations returned by an earlier
 * one. buildMutex guards builds, activation, snapshot preparation and loads of active artifacts,
 * and publishMutex guards the hosted calls.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.automation.persistence.AutomationStore
import com.quameren.desktop.dashboard.DashboardBuilder
import com.quameren.desktop.dashboard.DashboardDataService
import com.quameren.desktop.dashboard.DashboardLock
import com.quameren.desktop.dashboard.DashboardRenderer
import com.quameren.desktop.dashboard.DashboardViewChecker
import com.quameren.desktop.dashboard.HostedDashboardClient
import com.quameren.desktop.dashboard.UnavailableHostedDashboardClient
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.domain.repository.ProjectRepository
import com.quameren.desktop.domain.repository.SettingsRepository
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.sync.Mutex
import com.quameren.desktop.dashboard.DashboardGuides
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import androidx.compose.runtime.internal.StabilityInferred
import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.DashboardFailure
import com.quameren.desktop.datastore.DatastoreException
import kotlinx.serialization.json.JsonObject
import com.quameren.desktop.agentcontrol.SessionHolder
import com.quameren.desktop.dashboard.DashboardStore
import com.quameren.desktop.dashboard.PublicationRecord
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.buildJsonArray
import com.quameren.desktop.dashboard.DashboardLoader
import com.quameren.desktop.dashboard.DashboardPublisher
import com.quameren.desktop.dashboard.DashboardPublisher2
import com.quameren.desktop.dashboard.DashboardRunLoader
import com.quameren.desktop.domain.models.Project
import com.quameren.desktop.dashboard.PublicationCandidateStore
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.putJsonArray
import com.quameren.desktop.dashboard.HostedDashboardDestination
import com.quameren.desktop.dashboard.HostedDashboardRelease
import com.quameren.desktop.dashboard.DashboardPublicationCandidate
import com.quameren.desktop.dashboard.DashboardTrustedManifest
import com.quameren.desktop.dashboard.HostedDashboardLiveResult
import com.quameren.desktop.dashboard.DashboardAuthoringDeclaration
import com.quameren.desktop.dashboard.DashboardParameterDeclaration
import com.quameren.desktop.dashboard.DashboardPublicationDeclaration
import kotlinx.serialization.json.jsonObject
import com.quameren.desktop.dashboard.DashboardCssException
import com.quameren.desktop.dashboard.reportJson
import com.quameren.dashboard.sdk.SortDirection
import com.quameren.dashboard.sdk.ViewState
import com.quameren.desktop.dashboard.DashboardQueryMetric
import com.quameren.desktop.dashboard.DashboardRenderOutput
import kotlinx.serialization.json.JsonElement
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.dashboard.DashboardItems
import com.quameren.desktop.dashboard.StaticPreviewGenerator
import com.quameren.desktop.dashboard.resetDashboardData
import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.dashboard.sdk.PublicationColumnType
import com.quameren.desktop.dashboard.PublicationPayloads
import com.quameren.desktop.dashboard.queriesJson
import kotlinx.serialization.json.Json
import com.quameren.desktop.dashboard.toJson
import com.quameren.desktop.dashboard.DashboardViewState
import com.quameren.desktop.dashboard.loadView
import com.quameren.desktop.dashboard.DashboardSourceSnapshot
import com.quameren.desktop.dashboard.DashboardCatalogStore
import kotlinx.serialization.json.putJsonObject
import com.quameren.desktop.dashboard.DashboardBuildState
import kotlinx.serialization.json.encodeToJsonElement
import com.quameren.desktop.dashboard.DashboardDocs
import com.quameren.desktop.dashboard.DashboardScriptContract
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * @param publicationAppDataDir optional directory for publication data.
 * @param hostedPublisher client used for hosted dashboard publication.
 */
@OptIn(ExperimentalSerializationApi::class)
@StabilityInferred(parameters = 0)
public class IpekMcpDashboardService(
    private val projectRepository: ProjectRepository,
    private val settingsRepository: SettingsRepository,
    internal val datastore: ProjectDbStore,
    private val analytics: AnalyticsTracker = NoopAnalytics,
    private val buildPipeline: DashboardBuilder = DashboardBuilder(),
    private val renderer: DashboardRenderer = DashboardRenderer(),
    internal val automations: AutomationStore? = null,
    private val publicationAppDataDir: File? = null,
    private val hostedPublisher: HostedDashboardClient = UnavailableHostedDashboardClient(),
    private val viewRunner: DashboardViewChecker = DashboardViewChecker(),
    private val dataService: DashboardDataService = DashboardDataService(),
) {
    // Build lock obtained from DashboardLock; publishing uses its own lock.
    private val buildMutex: Mutex = DashboardLock.lock
    /**
     * The hosted tools use this separate lock, so they never wait on buildMutex;
     * preparePublication takes buildMutex and not this one. Both locks are kotlinx Mutex, which is
     * not reentrant. Code already holding a lock must not call a method that acquires the same
     * lock, or the coroutine suspends forever. For example, renderActive takes buildMutex, so it
     * can only be reached from paths that do not already hold it.
     */
    private val publishMutex: Mutex = Mutex()

    /*
     * Builds the MCP tool catalogue for project dashboards and their hosted publication. The opt-in
     * covers the whole class, so experimental kotlinx.serialization APIs can be used anywhere in it
     * without marking each call.
     */
    // Dashboard tool definitions advertised to MCP clients, in listing order.
    fun listTools(): List<IpekMcpToolDefinition> = listOf(
        tool(
            name = "list_dashboards",
            title = "List Dashboards",
            description = "List the project's dashboard tabs, their stable ids, and authored/active status. " +
                "The first is usually Acme's built-in Run health dashboard (dashboardId run-health, builtIn=true): it can't be edited. " +
                "A project can have up to five dashboards of its own.",
            inputSchema = schema(),
        ),
        tool(
            name = "create_dashboard",
            title = "Create Dashboard",
            description = "Create a named dashboard tab and return its stable dashboardId. " +
                "Use it for every new dashboard instead of rewriting one the user already has. Source is authored separately.",
            inputSchema = schema(
                required = listOf("title", "confirmCreate"),
                properties = mapOf(
                    "title" to string("Human-facing dashboard title, 1 to 60 characters."),
                    "confirmCreate" to boolean_("Must be true because this creates durable project metadata."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "rename_dashboard",
            title = "Rename Dashboard",
            description = "Rename an existing dashboard without changing its source, build, or permissions.",
            inputSchema = schema(
                required = listOf("dashboardId", "title"),
                properties = dashboardProperties(
                    "title" to string("New human-facing dashboard title, 1 to 60 characters."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "get_dashboard_source",
            title = "Get Dashboard Source",
            description = "Read one Dashboard.kt source and its optimistic-concurrency hashes.",
            inputSchema = schema(
                properties = dashboardProperties(
                    "offsetChars" to integer("Character offset for a bounded source window."),
                    "limitChars" to integer("Maximum source characters to return; default 40000, maximum 120000."),
                ),
            ),
        ),
        tool(
            name = "create_dashboard_source",
            title = "Create Dashboard Source",
            description = "Create one dashboard's editable Dashboard.kt file. Fails if source already exists.",
            inputSchema = schema(
                required = listOf("confirmCreate"),
                properties = dashboardProperties(
                    "content" to string("Optional complete Dashboard.kt. Omit for Acme's starter."),
                    "confirmCreate" to boolean_("Must be true because this creates durable project source."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "write_dashboard_source",
            title = "Write Dashboard Source",
            description = "Replace Dashboard.kt atomically. Use the contentHash from a fresh get_dashboard_source read.",
            inputSchema = schema(
                required = listOf("content", "expectedHash"),
                properties = dashboardProperties(
                    "content" to string("Complete Dashboard.kt source; this is the only authored source file."),
                    "expectedHash" to string("Current raw source SHA-256 from get_dashboard_source."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "patch_dashboard_source",
            title = "Patch Dashboard Source",
            description = "Atomically apply exact replacements to Dashboard.kt: edits=[{find, replace, replaceAll?}] " +
                "(up to 50, in order, all or nothing) or one find/replace. " +
                "Each find must occur exactly once unless replaceAll=true.",
            inputSchema = schema(
                required = listOf("expectedHash"),
                properties = dashboardProperties(
                    "edits" to IpekMcpWorkerSourceService.sourceEditsSchema(),
                    "find" to string("Exact source text that must occur once."),
                    "replace" to string("Replacement text."),
                    "expectedHash" to string("Current raw source SHA-256 from get_dashboard_source."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "get_dashboard_declaration",
            title = "Get Dashboard Declaration",
            description = "Read one dashboard's trusted declarations, active/candidate manifests, and build state.",
            inputSchema = schema(properties = dashboardProperties()),
        ),
        tool(
            name = "set_dashboard_declaration",
            title = "Set Dashboard Declaration",
            description = "Replace pages, entry class, capabilities, parameters, and exact allowlisted dependencies before code is loaded.",
            inputSchema = declarationSchema(),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "set_dashboard_dependencies",
            title = "Set Dashboard Dependencies",
            description = "Set exact computation-only dependency coordinates. Presentation, browser, and unapproved modules are refused.",
            inputSchema = schema(
                required = listOf("dependencies"),
                properties = dashboardProperties(
                    "dependencies" to array(
                        items = string("Exact group:artifact:version coordinate."),
                        description = "Allowlisted computation dependencies.",
                    ),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "build_dashboard_candidate",
            title = "Build Dashboard Candidate",
            description = "Compile the current source with Acme's generated build and validate it without " +
                "replacing the active dashboard. A data dashboard runs data() once and reports its datasets " +
                "(rows, bytes, columns, unavailable ones with the reason) and query timings; its view is not " +
                "executed (view=unverified). A page dashboard renders every declared page.",
            inputSchema = schema(
                required = listOf("confirmBuild"),
                properties = dashboardProperties(
                    "confirmBuild" to boolean_("Must be true to run the local build."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "preview_dashboard_render",
            title = "Preview Dashboard Render",
            description = "Show one page of a built candidate against the current Project DB. " +
                "For a data dashboard this RUNS the view in Acme's web engine (javascriptExecuted=true) and " +
                "returns the drawn page as text and HTML, script errors with their message and line, the datasets " +
                "it read, and data() query timings; any filter state can be previewed through parameters. " +
                "For a page dashboard it returns the server-rendered HTML (its script is not executed). " +
                "With no pending candidate it shows the active dashboard (source=\"active\").",
            inputSchema = schema(
                properties = dashboardProperties(
                    "page" to string("Declared page id; defaults to the first page."),
                    "source" to string(
                        "\"candidate\" or \"active\". Default: the candidate when one exists, otherwise the active dashboard.",
                    ),
                    "maxHtmlChars" to integer(
                        "Explicit preview size budget: default 160000, maximum 1000000 characters. Request more only for complete " +
                            "local browser QA of a larger bounded snapshot. Check htmlTruncated before testing.",
                    ),
                    "parameters" to buildJsonObject {
                        // parameters is built by hand because each value may be either a single
                        // string or a list of strings. The string and array helpers can each
                        // describe only one of those shapes.
                        put("type", "object")
                        put(
                            "description",
                            "Optional URL parameters of the page state, e.g. {\"id\": \"42\"} or {\"stage\": [\"ready\", \"new\"]} " +
                                "(lists for data dashboards). At most 100 names, names <=80 and values <=2000 characters.",
                        )
                        // additionalProperties holds a schema here, not a boolean, so any
                        // parameter name is accepted as long as its value matches. The limits in
                        // the description (100 names, names up to 80 and values up to 2,000
                        // characters) are enforced at call time by previewRender and
                        // previewDataDashboard, not by this schema.
                        put(
                            "additionalProperties",
                            buildJsonObject {
                                // anyOf allows a plain string, which is the only form page
                                // dashboards accept. It also allows an array of strings, which
                                // data dashboards use; previewDataDashboard accepts 1 to 50 values
                                // per name there.
                                put(
                                    "anyOf",
                                    JsonArray(
                                        listOf(
                                            string("Parameter value."),
                                            array(string("Parameter value."), "Several values of one parameter."),
                                        ),
                                    ),
                                )
                            },
                        )
                    },
                ),
            ),
        ),
        tool(
            name = "preview_dashboard_data",
            title = "Preview Dashboard Data",
            description = "Run a data dashboard's data() once against the current Project DB and return what its " +
                "view and viewers' AI would read: the catalog (dataAsOf, freshness), every dataset's title, " +
                "description, id column and typed columns, row count and bytes, the first rows of each, " +
                "unavailable datasets with the reason, and query timings. The view is not run " +
                "(use preview_dashboard_render). With no pending candidate it reads the active dashboard (source=\"active\").",
            inputSchema = schema(
                properties = dashboardProperties(
                    "source" to string(
                        "\"candidate\" or \"active\". Default: the candidate when one exists, otherwise the active dashboard.",
                    ),
                    "datasets" to array(
                        items = string("Dataset id."),
                        description = "Only these datasets' rows; default every dataset.",
                    ),
                    "maxRows" to integer(
                        "Rows per dataset: default 5, maximum 50.",
                    ),
                    "maxChars" to integer(
                        "Total size budget of the returned rows: default 40000, maximum 400000 characters. " +
                            "Check rowsTruncated.",
                    ),
                ),
            ),
        ),
        tool(
            name = "activate_dashboard_candidate",
            title = "Activate Dashboard Candidate",
            description = "Re-load and check the candidate, then atomically replace the active artifact. " +
                "A data dashboard must pass a view check: every page is run in its default state and with " +
                "the first linked row of each dataset; any script error refuses activation and returns viewCheck. " +
                "The last good dashboard remains active on failure.",
            inputSchema = schema(
                required = listOf("expectedArtifactHash", "confirmActivate"),
                properties = dashboardProperties(
                    "expectedArtifactHash" to string("Candidate artifactHash from build_dashboard_candidate or get_dashboard_declaration."),
                    "confirmActivate" to boolean_("Must be true to activate the candidate."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "get_dashboard_build_status",
            title = "Get Dashboard Build Status",
            description = "Read active/pending build state and a bounded compiler log tail.",
            inputSchema = schema(
                properties = dashboardProperties(
                    "logTailChars" to integer("Compiler log tail characters; default 12000, maximum 40000."),
                ),
            ),
        ),
        tool(
            name = "inspect_dashboard_publication",
            title = "Inspect Dashboard Publication",
            description = "Read publication readiness and bounded candidate metadata. Never returns customer HTML, preview credentials, or hosting tokens. A prepared snapshot is local, not published.",
            inputSchema = schema(properties = dashboardProperties()),
        ),
        tool(
            name = "prepare_dashboard_publication",
            title = "Prepare Dashboard Publication",
            description = "Prepare a validated local snapshot of the exact activated dashboard through the same service as the UI. " +
                "A data dashboard publishes every dataset data() returns plus its view, and every page is run against exactly those " +
                "datasets first; a failing page refuses preparation. Does not upload, " +
                "publish, run workflows, or change domain data. Returns candidate metadata and validation failures, never bundle contents or credentials.",
            inputSchema = schema(
                required = listOf("expectedArtifactHash", "confirmPrepare"),
                properties = dashboardProperties(
                    "expectedArtifactHash" to string("Reviewed active artifact hash from get_dashboard_declaration."),
                    "confirmPrepare" to boolean_("Must be true to prepare a local snapshot containing sanitized customer data."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "list_hosted_dashboard_destinations",
            title = "List Hosted Dashboard Destinations",
            description = "List only the Acme-hosted destinations and employee audiences assigned to the already signed-in publisher. " +
                "Never returns credentials or customer content.",
            inputSchema = schema(),
        ),
        tool(
            name = "publish_dashboard_to_ipek",
            title = "Publish Dashboard to Acme",
            description = "Upload, server-validate, and publish one exact prepared snapshot to one exact Acme-hosted " +
                "employee audience. Requires values copied from current inspection/list results and never exposes the publisher credential.",
            inputSchema = schema(
                required = listOf(
                    "destinationId",
                    "expectedPublicationId",
                    "expectedGeneration",
                    "expectedPolicyVersion",
                    "expectedRouteCount",
                    "expectedTotalBytes",
                    "confirmedManagedDomain",
                    "confirmedPublicUrl",
                    "confirmPublish",
                ),
                properties = dashboardProperties(
                    "destinationId" to string("Server-issued destinationId from list_hosted_dashboard_destinations."),
                    "expectedPublicationId" to string("Exact prepared publicationId from inspect_dashboard_publication."),
                    "expectedGeneration" to integer("Exact destination generation from list_hosted_dashboard_destinations."),
                    "expectedPolicyVersion" to integer("Exact employee-access policy version from list_hosted_dashboard_destinations."),
                    "expectedRouteCount" to integer("Reviewed route count from inspect_dashboard_publication."),
                    "expectedTotalBytes" to integer("Reviewed total bundle bytes from inspect_dashboard_publication."),
                    "confirmedManagedDomain" to string("Exact employee email domain displayed by list_hosted_dashboard_destinations."),
                    "confirmedPublicUrl" to string("Exact hosted URL displayed by list_hosted_dashboard_destinations."),
                    "confirmStale" to boolean_("Must be true only when the prepared snapshot is marked stale."),
                    "confirmPublish" to boolean_("Must be true after reviewing the exact snapshot, destination, URL, and employee audience."),
                ),
            ),
            readOnly = false,
            openWorld = true,
        ),
        tool(
            name = "list_hosted_dashboard_releases",
            title = "List Hosted Dashboard Releases",
            description = "List bounded metadata for validated releases at one assigned destination. Never returns files, HTML, data rows, or credentials.",
            inputSchema = schema(
                required = listOf("destinationId"),
                properties = mapOf("destinationId" to string("Server-issued destinationId from list_hosted_dashboard_destinations.")),
            ),
        ),
        tool(
            name = "rollback_hosted_dashboard",
            title = "Rollback Hosted Dashboard",
            description = "Atomically point one hosted dashboard at an exact earlier validated release after rechecking the current audience policy and generation.",
            inputSchema = schema(
                required = listOf(
                    "destinationId",
                    "releaseId",
                    "expectedCandidateHash",
                    "expectedGeneration",
                    "expectedPolicyVersion",
                    "confirmedManagedDomain",
                    "confirmedPublicUrl",
                    "confirmRollback",
                ),
                properties = mapOf(
                    "destinationId" to string("Server-issued destinationId."),
                    "releaseId" to string("Exact validated release id from list_hosted_dashboard_releases."),
                    "expectedCandidateHash" to string("Exact candidateHash for that release."),
                    "expectedGeneration" to integer("Current destination generation."),
                    "expectedPolicyVersion" to integer("Current employee-access policy version."),
                    "confirmedManagedDomain" to string("Exact employee email domain currently displayed for this destination."),
                    "confirmedPublicUrl" to string("Exact hosted URL currently displayed for this destination."),
                    "confirmRollback" to boolean_("Must be true after reviewing the target release and audience."),
                ),
            ),
            readOnly = false,
            destructive = true,
            openWorld = true,
        ),
        tool(
            name = "unpublish_hosted_dashboard",
            title = "Unpublish Hosted Dashboard",
            description = "Remove the current hosted release from one exact destination without deleting release history.",
            inputSchema = schema(
                required = listOf(
                    "destinationId",
                    "expectedGeneration",
                    "expectedPolicyVersion",
                    "confirmedManagedDomain",
                    "confirmedPublicUrl",
                    "confirmUnpublish",
                ),
                properties = mapOf(
                    "destinationId" to string("Server-issued destinationId."),
                    "expectedGeneration" to integer("Current destination generation."),
                    "expectedPolicyVersion" to integer("Current employee-access policy version."),
                    "confirmedManagedDomain" to string("Exact employee email domain currently displayed for this destination."),
                    "confirmedPublicUrl" to string("Exact hosted URL currently displayed for this destination."),
                    "confirmUnpublish" to boolean_("Must be true after reviewing the exact destination and audience."),
                ),
            ),
            readOnly = false,
            destructive = true,
            openWorld = true,
        ),
        tool(
            name = "get_dashboard_style_guide",
            title = "Get Dashboard Style Guide",
            description = "Read the dashboard authoring contract (default section guide: data dashboards), the ipek view API the dashboard's JavaScript uses (section view), the exact Kotlin SDK API (section api, or symbol=<Name> for one declaration such as DataContext or PublicationDataset), Acme's CSS classes, palette variables and stylesheet rules (css), and the build toolchain, dependency allowlist and forbidden APIs (libraries). Sections markup and pages cover older page dashboards (render()). Read it before writing Dashboard.kt; don't guess names.",
            inputSchema = schema(
                properties = mapOf(
                    "section" to buildJsonObject {
                        // Unlike the plain string helpers, section is a closed enum, so clients
                        // see the allowed names up front.
                        put("type", "string")
                        put("description", "Reference section; default guide.")
                        // The enum values come from DashboardGuides.sectionNames, the same list
                        // styleGuide quotes when it rejects a section. styleGuide's own when
                        // branches are written out separately, so the two must be kept in step by
                        // hand.
                        put("enum", JsonArray(DashboardGuides.sectionNames.map { JsonPrimitive(it) }))
                    },
                    "symbol" to string(
                        "One dashboard SDK declaration to return, for example DataContext, DashboardData, PublicationDataset or PublicationColumnType. Overrides section.",
                    ),
                    "maxChars" to integer("Maximum characters for a symbol lookup; default 16000."),
                ),
            ),
        ),
        tool(
            name = "delete_dashboard",
            title = "Delete Dashboard",
            description = "Delete one dashboard's source, build artifacts, settings, grants, and preview, and remove its tab. " +
                "The built-in Run health dashboard can't be deleted here; only the user removes it.",
            inputSchema = schema(
                required = listOf("expectedCurrentRevision", "confirmDelete"),
                properties = dashboardProperties(
                    "expectedCurrentRevision" to string("Fresh sourceRevision from get_dashboard_source."),
                    "confirmDelete" to boolean_("Must be true to delete the dashboard."),
                ),
            ),
            readOnly = false,
            destructive = true,
            openWorld = false,
        ),
    )

    // Dispatches a dashboard tool by name; unknown tools yield null and failures become error results.
    suspend fun callTool(toolName: String, arguments: JsonObject): ControlToolResult? =
        try {
            // Every tool advertised by listTools has exactly one branch here, and an unrecognized
            // name yields null rather than a failure result. Handlers return ok or failure results
            // themselves for expected refusals. Anything they throw is mapped by the catch clauses
            // below into an error result.
            when (toolName) {
                "list_dashboards" -> listDashboards()
                "create_dashboard" -> createDashboard(arguments)
                "rename_dashboard" -> renameDashboard(arguments)
                "delete_dashboard" -> deleteDashboard(arguments)
                "create_dashboard_source" -> createSource(arguments)
                "patch_dashboard_source" -> patchSource(arguments)
                "build_dashboard_candidate" -> buildCandidate(arguments)
                "preview_dashboard_render" -> previewRender(arguments)
                "activate_dashboard_candidate" -> activateCandidate(arguments)
                "get_dashboard_source" -> getSource(arguments)
                "get_dashboard_style_guide" -> styleGuide(arguments)
                "get_dashboard_declaration" -> getDeclaration(arguments)
                "set_dashboard_declaration" -> setDeclaration(arguments)
                "set_dashboard_dependencies" -> setDependencies(arguments)
                "write_dashboard_source" -> writeSource(arguments)
                "preview_dashboard_data" -> previewData(arguments)
                "list_hosted_dashboard_destinations" -> listHostedDestinations()
                "list_hosted_dashboard_releases" -> listHostedReleases(arguments)
                "prepare_dashboard_publication" -> preparePublication(arguments)
                "publish_dashboard_to_ipek" -> publishToIpek(arguments)
                "rollback_hosted_dashboard" -> rollbackHosted(arguments)
                "unpublish_hosted_dashboard" -> unpublishHosted(arguments)
                "get_dashboard_build_status" -> getBuildStatus(arguments)
                "inspect_dashboard_publication" -> inspectPublication(arguments)
                else -> null
            }
        } catch (error: DashboardFailure) {
            // A hosted failure gets a code derived from its script. The script is lowercased, and
            // every run of characters outside a-z and 0-9 becomes one underscore. For example,
            // "Destination Busy!" gives hosted_destination_busy_. The message falls back to a
            // fixed sentence when the exception has none.
            failure(
                code = "hosted_${error.script.lowercase().replace(Regex("[^a-z0-9]+"), "_")}",
                message = error.message ?: "Ipek hosting could not complete the request.",
            )
        } catch (error: DatastoreException) {
            // Datastore errors keep the generic code but gain structured details from
            // dataDependencyDetails: the stage, the datastore error code, any missing object and
            // the suggested next actions.
            failure(
                code = "dashboard_operation_failed",
                message = error.message ?: "The dashboard operation failed.",
                details = dataDependencyDetails(error),
            )
        } catch (error: IllegalArgumentException) {
            // require failures end up here with their own message. So do JSON readers that were
            // given an object or array where a primitive was expected, and kotlinx
            // SerializationException, a subclass of IllegalArgumentException. All are reported as
            // invalid_dashboard_request.
            failure("invalid_dashboard_request", error.message ?: "The dashboard request is invalid.")
        } catch (error: Throwable) {
            // Fatal JVM errors such as OutOfMemoryError or StackOverflowError, class-loading
            // errors and coroutine cancellation are rethrown rather than turned into a tool result.
            if (error is VirtualMachineError || error is LinkageError || error is CancellationException) throw error
            // check, checkNotNull and error throw IllegalStateException, which reaches this
            // branch. Its message is kept, but the code is the generic dashboard_operation_failed
            // rather than invalid_dashboard_request.
            failure("dashboard_operation_failed", error.message ?: "The dashboard operation failed.")
        }

    /* Authored dashboard tools. */
    private fun listDashboards(): ControlToolResult {
        // The project is found with resolveProject and the catalog is read directly, so this tool
        // takes no dashboardId and checks none.
        val project = SessionHolder.resolveProject(projectRepository) ?: return noProject()
        val projectRoot = File(project.folderPath).canonicalFile
        // Each visible entry is either built in, getting a fixed descriptor, or authored, which
        // opens a DashboardStore to read its source file, manifest, build state and grants.
        val dashboards = DashboardCatalogStore(projectRoot).listVisibleDashboards()
        // Built-in dashboards don't count toward the project limit.
        val authoredCount = dashboards.count { !it.isBuiltIn }
        // The summary pluralises on the total, built-in entries included. One entry gives "Loaded
        // 1 project dashboard.", and three give "Loaded 3 project dashboards.".
        val summary = "Loaded ${dashboards.size} project dashboard${if (dashboards.size == 1) "" else "s"}."
        val payload = buildJsonObject {
            put("maximumDashboards", 5)
            // The limit of five is a literal here. For example, two authored dashboards plus the
            // built-in one give remainingDashboards 3. coerceAtLeast keeps the value at 0 rather
            // than negative if more than five authored dashboards already exist.
            put("remainingDashboards", (5 - authoredCount).coerceAtLeast(0))
            put("dashboards", buildJsonArray {
                dashboards.forEach { descriptor ->
                    if (descriptor.isBuiltIn) {
                        add(buildJsonObject {
                            put("dashboardId", descriptor.id)
                            put("title", descriptor.title)
                            put("builtIn", true)
                            put("editable", false)
                            put("shows", "Failed, partial and quiet runs, each workflow's last success, Automations and every run.")
                        })
                        // return@forEach moves on to the next descriptor, so a built-in entry
                        // never opens a DashboardStore and reports none of the source or build
                        // fields below.
                        return@forEach
                    }
                    // A store is opened per authored dashboard, keyed by the project id, the
                    // canonical root and the descriptor's id.
                    val store = DashboardStore(project.id, projectRoot, settingsRepository, descriptor.id)
                    add(buildJsonObject {
                        put("dashboardId", descriptor.id)
                        put("title", descriptor.title)
                        put("builtIn", false)
                        // isFile is used, so a directory standing at the source path is reported
                        // as no authored source.
                        put("authoredSourceExists", store.mainFile.isFile)
                        val manifest = store.activeManifest()
                        put("active", manifest != null)
                        // buildStatus is the pending build status from the stored build state. It
                        // is reported whether or not an active manifest exists.
                        put("buildStatus", store.buildState().pendingStatus)
                        if (manifest != null) {
                            // Only the number of missing grants appears here, and only for an
                            // active dashboard. get_dashboard_declaration lists the grants by
                            // name.
                            put("capabilitiesMissing", missingCapabilityGrants(store, manifest).size)
                        }
                    })
                }
            })
        }
        // The third argument is appended to the text result after a newline. The structured
        // payload only carries the summary as its message.
        return ok(
            summary,
            payload,
            "Run health (run-health) is Ipek's built-in dashboard and can't be edited. " +
                "To build a new dashboard, call create_dashboard and use the dashboardId it returns.",
        )
    }

    /**
     * Reports whether the active dashboard declares publication and describes the latest locally
     * prepared candidate, along with the hosted publisher's sign-in state. Nothing is uploaded or
     * changed. preparePublication returns this same payload after it prepares a snapshot.
     */
    private fun inspectPublication(params: JsonObject): ControlToolResult {
        val project = SessionHolder.resolveProject(projectRepository) ?: return noProject()
        val store = currentStore(params) ?: return noProject()
        val manifest = store.activeManifest()
        // declaration is null both when nothing is active and when the active manifest has no
        // publication block. blockingReason below tells these two cases apart.
        val declaration = manifest?.publication
        // The latest candidate is looked up even when no manifest is active. A snapshot made from
        // an earlier activation is therefore still reported, with matchesActiveArtifact false.
        val candidate = publicationStore(project.id, store.dashboardId).findLatestCandidate()
        // The checks run in this order: no active manifest; a declared publication, which gives no
        // reason; then a data or page dashboard without a block. Each of the last two names the
        // declaration fields its kind needs.
        val blockingReason = when {
            manifest == null -> "No authored dashboard is active on this computer."
            declaration != null -> null
            manifest.isDataDashboard -> "The active dashboard does not declare publication. Set a publication block (externalLinkHosts, includeOperationalData) with set_dashboard_declaration, then rebuild and activate."
            else -> "The active dashboard does not declare static publication. Set a publication block (entryPage, staticPages, externalLinkHosts) with set_dashboard_declaration, then rebuild and activate."
        }
        // Any blocking reason replaces the summary entirely. Otherwise the summary depends on
        // whether a candidate exists. For example, a declared publication with a 12-route
        // candidate reads "...a candidate with 12 routes is prepared."
        val summary = blockingReason ?: if (candidate == null) {
            "Publication is declared; prepare a local candidate with prepare_dashboard_publication or the app."
        } else {
            "Publication is declared and a candidate with ${candidate.manifest.routeCount} routes is prepared."
        }
        val payload = buildJsonObject {
            put("dashboardId", store.dashboardId)
            put("declared", declaration != null)
            // The active artifact hash is what prepare_dashboard_publication expects as
            // expectedArtifactHash. It is omitted when nothing is active.
            if (manifest != null) put("activeArtifactHash", manifest.artifactHash)
            if (declaration != null) {
                put("publication", buildJsonObject {
                    put("mode", declaration.mode)
                    put("entryPage", declaration.entryPage)
                    put("staticPages", buildJsonArray { declaration.staticPages.forEach { add(JsonPrimitive(it)) } })
                    put("externalLinkHosts", buildJsonArray { declaration.externalLinkHosts.forEach { add(JsonPrimitive(it)) } })
                    put("includeOperationalData", declaration.includeOperationalData)
                    put("datasets", buildJsonArray { declaration.datasets.forEach { add(JsonPrimitive(it)) } })
                })
            }
            if (blockingReason != null) put("blockingReason", blockingReason)
            if (candidate != null) {
                put("candidate", buildJsonObject {
                    put("publicationId", candidate.manifest.publicationId)
                    put("dashboardArtifactHash", candidate.manifest.dashboardArtifactHash)
                    // This compares the snapshot's source artifact with the current active
                    // artifact. false means the snapshot came from an earlier activation, which
                    // exactPreparedCandidate refuses to publish.
                    put("matchesActiveArtifact", candidate.manifest.dashboardArtifactHash == manifest?.artifactHash)
                    put("preparedAt", candidate.manifest.preparedAt)
                    candidate.manifest.dataAsOf?.let { put("dataAsOf", it) }
                    put("freshness", candidate.manifest.freshness)
                    // stale is read from the candidate summary. publishToIpek will only publish a
                    // stale candidate when confirmStale=true is also sent.
                    put("stale", candidate.summary.stale)
                    candidate.manifest.projectDataRevision?.let { put("projectDataRevision", it) }
                    put("routeCount", candidate.manifest.routeCount)
                    put("routes", buildJsonArray { candidate.summary.routes.forEach { add(JsonPrimitive(it)) } })
                    put("totalBytes", candidate.summary.totalBytes)
                    put("htmlBytes", candidate.summary.htmlBytes)
                    put("schemaVersion", candidate.manifest.schemaVersion)
                    // The model and the candidate's page list are reported only when the candidate
                    // manifest carries a model. A page-dashboard snapshot lists its routes alone.
                    candidate.manifest.model?.let {
                        put("model", it)
                        put(
                            "pages",
                            buildJsonArray {
                                candidate.manifest.pages.forEach { page -> add(JsonPrimitive(page)) }
                            },
                        )
                    }
                    put("datasets", buildJsonArray {
                        candidate.summary.datasets.forEach { summary ->
                            add(buildJsonObject {
                                put("id", summary.id)
                                put("title", summary.title)
                                put("rowCount", summary.rows)
                                put("bytes", summary.bytes)
                                put("columnCount", summary.columns.size)
                                put("columns", buildJsonArray {
                                    summary.columns.forEach { column -> add(JsonPrimitive(column)) }
                                })
                            })
                        }
                    })
                    put("warnings", buildJsonArray { candidate.summary.warnings.forEach { add(JsonPrimitive(it)) } })
                })
            }
            // The publication record is read only to set legacyPublicationRecordsPresent.
            // destination itself is always reported as JsonNull, whatever the record holds.
            val record = PublicationRecord(project.id, store.dashboardId, settingsRepository)
            val destination = record.readDestination()
            val history = record.readHistory()
            put("destination", JsonNull)
            // The flag is true when either a stored destination or a last verified history entry
            // exists.
            put("legacyPublicationRecordsPresent", destination != null || history.lastVerified != null)
            put("remotePublishing", true)
            put("publishingDestination", "ipek_hosted_moderated")
            // publisherSignedIn is called again for nextHostedAction, so the two fields come from
            // separate reads of the client's readiness.
            put("publisherSignedIn", publisherSignedIn())
            put(
                "nextHostedAction",
                if (publisherSignedIn()) {
                    "list_hosted_dashboard_destinations"
                } else {
                    "human_sign_in_in_publish_dialog"
                },
            )
            put(
                "note",
                "Prepared candidates remain local until an explicitly permitted hosted publish " +
                    "call. Sign-in is human-only; MCP never receives the publisher credential. " +
                    "Retired provider records remain recovery metadata and cannot publish.",
            )
        }
        return ok(summary, payload)
    }


    /**
     * Candidates live under publicationAppDataDir when one was injected, otherwise in
     * PublicationCandidateStore's default location. inspectPublication, preparePublication and
     * exactPreparedCandidate all get their store here, so they look in the same place.
     */
    private fun publicationStore(projectId: String, storeKey: String) =
        publicationAppDataDir?.let { PublicationCandidateStore(projectId, storeKey, it) }
            ?: PublicationCandidateStore(projectId, storeKey)

    /**
     * Brings the project's Run and Automation projection in its Project DB up to date, so a
     * publication that includes operational data ships the runs and automations as they are now.
     * Without an automation store only the runs are projected.
     */
    private suspend fun publicationLoader(project: Project, projectDir: File) {
        // The registrations are passed as a lambda, so listRegistrations is called only when
        // DashboardRunLoader invokes it, not when this line runs.
        DashboardRunLoader(project.id, projectDir, datastore, { automations?.listRegistrations().orEmpty() }).loadSnapshot()
    }

    /**
     * preparePublication is public, and its whole body runs under buildMutex. So no snapshot is
     * prepared while a build, activation or active-artifact load holding the same lock is in
     * progress. The hosted publishMutex is not taken.
     */
    suspend fun preparePublication(args: JsonObject): ControlToolResult = buildMutex.withLock {
        // The confirmation is checked before anything else, even before a project is resolved. A
        // missing or false value throws IllegalArgumentException, reported as
        // invalid_dashboard_request.
        if (args.bool("confirmPrepare") != true) {
            throw IllegalArgumentException("prepare_dashboard_publication requires confirmPrepare=true.")
        }
        val expectedArtifactHash = args.text("expectedArtifactHash")
        // This artifact hash is a bare 64-character lowercase hex string, unlike the
        // sha256:-prefixed publication values the hosted tools take. Uppercase hex or a prefixed
        // value is refused.
        require(expectedArtifactHash != null && expectedArtifactHash.matches(Regex("[a-f0-9]{64}"))) {
            "A reviewed active artifact hash is required."
        }
        val project = SessionHolder.resolveProject(projectRepository) ?: return@withLock noProject()
        val store = currentStore(args) ?: return@withLock noProject()
        val projectDir = File(project.folderPath).canonicalFile
        // The loader is built for the current store and closed by use once prepare returns or
        // throws.
        DashboardLoader(store = store).use { activeLoader ->
            val publisher = DashboardPublisher2(
                dashboardDir = projectDir,
                dashboardId = store.dashboardId,
                manifestStore = store,
                dashboardLoader = activeLoader,
                hostSession = datastore,
                stateStore = publicationStore(project.id, store.dashboardId),
                ui = PublicationRecord(project.id, store.dashboardId, settingsRepository),
                uploader = { publicationLoader(project, projectDir) },
                publisher = DashboardPublisher(renderer = renderer, routeResolver = viewRunner),
                analytics = analytics,
            )
            // prepare receives the reviewed hash. Anything it throws propagates out of withLock,
            // which releases the lock, and reaches callTool's handlers.
            publisher.prepare(expectedArtifactHash)
        }
        // The open project may have changed while the snapshot was being prepared.
        if (SessionHolder.resolveProject(projectRepository)?.id != project.id) {
            // The snapshot stays prepared on disk; only the inspection is skipped.
            // inspectPublication would otherwise resolve the newly opened project and describe the
            // wrong one.
            return@withLock failure(
                "project_changed",
                "The snapshot was prepared for the previous project. Reopen that project to inspect it.",
            )
        }
        // The result is the same payload inspect_dashboard_publication returns, read afresh from
        // the store after preparation.
        inspectPublication(args)
    }

    // Lists the destinations assigned to the signed-in publisher; no credentials are included.
    private suspend fun listHostedDestinations(): ControlToolResult = publishMutex.withLock {
        // Readiness is checked first. When the client is not ready, no listing is attempted and
        // the human sign-in failure is returned.
        if (!publisherSignedIn()) return@withLock publisherSignInRequired()
        // Destinations are not cached in this class. publishToIpek, rollbackHosted,
        // unpublishHosted and listHostedReleases each list them again, so their checks compare
        // against the client's current answer.
        val destinations = hostedPublisher.listDestinations()
        val summary = if (destinations.isEmpty()) {
            "The signed-in publisher has no hosted dashboard destinations. Contact support@dashboards.example to request one."
        } else {
            "Loaded ${destinations.size} assigned hosted dashboard destination${if (destinations.size == 1) "" else "s"}."
        }
        ok(
            summary,
            buildJsonObject {
                put("publisherSignedIn", true)
                // Each entry uses hostedDestinationJson, the same shape the mutating hosted tools
                // report after they change a destination.
                putJsonArray("destinations") { destinations.forEach { add(hostedDestinationJson(it)) } }
                put("credentialsExposed", false)
            },
        )
    }


    /**
     * Publishes the latest prepared snapshot to one destination, and only when every value the
     * caller reviewed still matches fresh data. Those values are the publication id, route count,
     * bytes, generation, policy version, domain and URL. The plain return statements below leave
     * publishToIpek from inside the inline withLock lambda, and withLock still releases the lock
     * on the way out.
     */
    private suspend fun publishToIpek(arguments: JsonObject): ControlToolResult = publishMutex.withLock {
        // The confirmation is checked before sign-in, so an unconfirmed call fails with
        // invalid_dashboard_request even when signed out.
        require(arguments.bool("confirmPublish") == true) {
            "publish_dashboard_to_ipek requires confirmPublish=true after reviewing the exact snapshot, URL, and employee audience."
        }
        if (!publisherSignedIn()) return publisherSignInRequired()
        val project = SessionHolder.resolveProject(projectRepository) ?: return noProject()
        val store = currentStore(arguments) ?: return noProject()
        // A missing active manifest throws IllegalStateException, which callTool reports under the
        // generic failure code.
        val manifest = store.activeManifest()
            ?: throw IllegalStateException("No authored dashboard is active on this computer.")
        // exactPreparedCandidate ties the snapshot to the active artifact and to the values the
        // caller copied from inspect_dashboard_publication.
        val candidate = exactPreparedCandidate(arguments, project.id, store.dashboardId, manifest)
        // Destinations are listed afresh, so the generation and policy checks below compare
        // against the server's current values rather than the caller's earlier listing.
        val destinations = hostedPublisher.listDestinations()
        // The publisher must hold both upload and promote on the chosen destination.
        val destination = exactHostedDestination(
            args = arguments,
            destinations = destinations,
            operations = setOf("upload", "promote"),
        )
        // For example, a stale candidate without confirmStale is refused, while a fresh candidate
        // ignores confirmStale entirely.
        require(!candidate.summary.stale || arguments.bool("confirmStale") == true) {
            "The prepared snapshot is marked stale. Review it and retry with confirmStale=true."
        }
        // configureDestination returns a review holding the release created for the candidate and
        // the destination as the client now reports it.
        var review = hostedPublisher.configureDestination(candidate, destination)
        // The release must carry exactly the snapshot's publicationId as its candidateHash and be
        // in state READY. Otherwise nothing further is called.
        require(
            review.release.candidateHash == candidate.manifest.publicationId &&
                review.release.state == "READY",
        ) {
            "Ipek hosting did not return the exact validated snapshot. Nothing was published."
        }
        // The destination in the review is checked against the same reviewed generation, policy,
        // domain and URL, this time needing only promote. If the destination moved between listing
        // and configuring, the call stops here with a require failure.
        exactHostedDestination(arguments, listOf(review.destination), setOf("promote"))
        // The open project is checked after configureDestination and before resolveResult. A
        // project switch in between ends the call with project_changed, and resolveResult is never
        // called.
        val currentProject = SessionHolder.resolveProject(projectRepository)
        if (currentProject?.id != project.id) {
            return failure(
                "project_changed",
                "The snapshot was validated for the previous project and was not published. Reopen it and review the destination again.",
            )
        }
        // resolveResult supplies the generation and active release id used to update the reported
        // destination.
        val result = hostedPublisher.resolveResult(review)
        val text = "Published the reviewed snapshot to ${review.destination.publicUrl} for verified ${review.destination.managedDomain} employees."
        val structured = buildJsonObject {
            put("dashboardId", store.dashboardId)
            // The reported destination is the review's copy with generation and activeReleaseId
            // taken from the result. The payload therefore shows values after the publish rather
            // than before it.
            put("destination", hostedDestinationJson(
                review.destination.copy(
                    generation = result.generation,
                    activeReleaseId = result.activeReleaseId,
                ),
            ))
            put("release", hostedReleaseJson(review.release))
            put("result", hostedLiveResultJson(result))
            put("credentialsExposed", false)
        }
        ok(text, structured)
    }


    private suspend fun listHostedReleases(arguments: JsonObject): ControlToolResult = publishMutex.withLock {
        if (!publisherSignedIn()) return@withLock publisherSignInRequired()
        // The id must match the server-id pattern before any client call is made.
        val destinationId = requiredHostedId(arguments, "destinationId")
        // singleOrNull also yields null when two destinations share an id. Duplicates are
        // therefore reported as not assigned rather than one being picked.
        val destination: HostedDashboardDestination = hostedPublisher.listDestinations()
            .singleOrNull { it.destinationId == destinationId }
            ?: error("The hosted destination is not assigned to this publisher.")
        // Only the read operation is required. Unlike the mutating hosted tools, no generation,
        // policy, domain or URL values are asked for.
        require("read" in destination.operations) {
            "This publisher cannot inspect that destination's releases."
        }
        val releases: List<HostedDashboardRelease> = hostedPublisher.listReleases(destinationId)
        ok(
            "Loaded ${releases.size} validated hosted release${if (releases.size == 1) "" else "s"} for ${destination.publicUrl}.",
            buildJsonObject {
                put("destination", hostedDestinationJson(destination))
                put("releases", buildJsonArray {
                    releases.forEach { add(hostedReleaseJson(it)) }
                })
                put("credentialsExposed", false)
            },
        )
    }

    private suspend fun rollbackHosted(arguments: JsonObject): ControlToolResult = publishMutex.withLock {
        // The checks run in order: confirmation, then sign-in, then the destination with both read
        // and rollback permission. Only after that is the release looked up.
        require(bool(arguments, "confirmRollback") == true) {
            "rollback_hosted_dashboard requires confirmRollback=true after reviewing the exact release, URL, and employee audience."
        }
        if (!publisherSignedIn()) return@withLock publisherSignInRequired()
        // exactHostedDestination verifies the caller's reviewed generation, policy version, domain
        // and URL against a fresh listing.
        val destination = exactHostedDestination(arguments, hostedPublisher.listDestinations(), setOf("read", "rollback"))
        val releaseId = requiredHostedId(arguments, "releaseId")
        // The expected hash must be in the sha256:<64 lowercase hex> form, checked before the
        // release list is read.
        val expectedCandidateHash = requiredPublicationHash(arguments, "expectedCandidateHash")
        // The release list is read afresh. A release that is gone, or an id that appears twice,
        // ends the call with "no longer available".
        val release = hostedPublisher.listReleases(destination.destinationId)
            .singleOrNull { it.id == releaseId }
            ?: error("The selected validated release is no longer available.")
        // A release id that now carries different content than the caller reviewed is refused.
        require(release.candidateHash == expectedCandidateHash) {
            "The selected release changed. List releases and review it again."
        }
        // Rolling back to the release that is already live is refused rather than redeployed.
        require(release.id != destination.activeReleaseId) { "That release is already live." }
        // The reported destination below is updated from this result's generation and active
        // release.
        val result = hostedPublisher.deployRelease(destination, release)
        ok(
            "Rolled back ${destination.publicUrl} to the reviewed release.",
            buildJsonObject {
                // Report the destination as it stands after the rollback went live.
                put(
                    "destination",
                    hostedDestinationJson(
                        destination.copy(
                            activeReleaseId = result.activeReleaseId,
                            generation = result.generation,
                        )
                    ),
                )
                put("release", hostedReleaseJson(release))
                put("result", hostedLiveResultJson(result))
                put("credentialsExposed", false)
            },
        )
    }

    /**
     * Here the withLock block is a statement and both exits are explicit returns from
     * unpublishHosted. withLock releases the lock on either path, including when a require inside
     * throws.
     */
    private suspend fun unpublishHosted(args: JsonObject): ControlToolResult {
        publishMutex.withLock {
            require(bool(args, "confirmUnpublish") == true) {
                "unpublish_hosted_dashboard requires confirmUnpublish=true after reviewing the exact URL and employee audience."
            }
            // Confirmation is checked before sign-in, as in rollbackHosted.
            if (!publisherSignedIn()) return publisherSignInRequired()
            val destination = exactHostedDestination(
                args,
                hostedPublisher.listDestinations(),
                setOf("unpublish")
            )
            // A destination with no live release is refused, so a second unpublish fails instead
            // of calling the client again.
            require(destination.activeReleaseId != null) { "This hosted dashboard is already unpublished." }
            // The outcome's generation and activeReleaseId replace the destination's values in the
            // reply. activeReleaseId is left out of the JSON when the outcome has none.
            val outcome: HostedDashboardLiveResult = hostedPublisher.unpublish(destination)
            return ok(
                "Unpublished ${destination.publicUrl}. Validated release history was retained.",
                buildJsonObject {
                    // Report the destination as it stands after the unpublish.
                    put("destination", hostedDestinationJson(destination.copy(
                        generation = outcome.generation,
                        activeReleaseId = outcome.activeReleaseId
                    )))
                    put("result", hostedLiveResultJson(outcome))
                    put("credentialsExposed", false)
                }
            )
        }
    }

    /**
     * Returns the latest prepared candidate only if it was built from the given active manifest
     * and still matches the publication id, route count and bytes the caller reviewed.
     * storeDirectory and storeName are passed straight to publicationStore as its project id and
     * store key. Each mismatch throws with a message asking for a fresh review.
     */
    private fun exactPreparedCandidate(
        args: JsonObject,
        storeDirectory: String,
        storeName: String,
        manifest: DashboardTrustedManifest
    ): DashboardPublicationCandidate {
        // Only the latest candidate is considered. An older prepared snapshot cannot be published
        // by naming its publication id.
        val candidate = publicationStore(storeDirectory, storeName).findLatestCandidate()
            ?: error("Prepare and review a local snapshot before publishing.")
        require(candidate.manifest.dashboardArtifactHash == manifest.artifactHash) {
            "The prepared snapshot does not match the active dashboard. Prepare and review it again."
        }
        // The expected id must be sha256:-prefixed lowercase hex. A malformed value throws from
        // requiredPublicationHash before the comparison.
        require(
            candidate.manifest.publicationId ==
                requiredPublicationHash(args, "expectedPublicationId")
        ) { "The prepared snapshot changed. Inspect and review it again." }
        // routeCount is widened to Long for the comparison. A missing or negative expected value
        // throws in requiredNonNegativeLong before any match is tried.
        require(
            candidate.manifest.routeCount.toLong() ==
                requiredNonNegativeLong(args, "expectedRouteCount")
        ) { "The prepared route count changed. Inspect and review it again." }
        // Example: a snapshot of 52,000 total bytes matches only expectedTotalBytes 52000. Any
        // other value, even a larger one, is refused.
        require(
            candidate.summary.totalBytes ==
                requiredNonNegativeLong(args, "expectedTotalBytes")
        ) { "The prepared bundle size changed. Inspect and review it again." }
        return candidate
    }

    /**
     * Finds the destination with the requested id and checks that the caller's reviewed
     * generation, policy version, domain and public URL still match it. It also checks that the
     * destination grants every operation in operations. The first failing check throws, so callers
     * never receive a partly verified destination.
     */
    private fun exactHostedDestination(
        args: JsonObject,
        destinations: List<HostedDashboardDestination>,
        operations: Set<String>
    ): HostedDashboardDestination {
        val id = requiredHostedId(args, "destinationId")
        // A missing id and a duplicated id both end here with "not assigned".
        val destination = destinations.singleOrNull { it.destinationId == id }
            ?: error("The hosted destination is not assigned to this publisher.")
        // Generation and policy version are compared exactly. A caller who listed destinations
        // before another change must list them again.
        require(
            destination.generation ==
                requiredNonNegativeLong(args, "expectedGeneration")
        ) {
            "The hosted dashboard generation changed. List destinations and review it again."
        }
        require(
            destination.policyVersion ==
                requiredNonNegativeLong(args, "expectedPolicyVersion")
        ) { "The employee-access policy changed. List destinations and review it again." }
        // The domain and URL are compared exactly as sent, untrimmed and case-sensitive, because
        // the top-level text reader keeps content unchanged. A missing value reads as null.
        require(text(args, "confirmedManagedDomain") == destination.managedDomain) {
            "The confirmed employee audience does not match the current destination policy."
        }
        require(text(args, "confirmedPublicUrl") == destination.publicUrl) {
            "The confirmed hosted URL does not match the current destination."
        }
        // Example: a destination lacking upload or promote gives "not allowed to promote and
        // upload", because the set is sorted for the message.
        require(destination.operations.containsAll(operations)) {
            "This publisher is not allowed to ${operations.sorted().joinToString(" and ")} at that destination."
        }
        return destination
    }

    /**
     * Any exception while reading isReady counts as signed out. The hosted tools then report
     * publisher_sign_in_required instead of an operation failure.
     */
    private fun publisherSignedIn(): Boolean =
        runCatching { hostedPublisher.isReady }.getOrDefault(false)

    /**
     * The details mark that a human must act and that no credentials are included. failure()
     * merges them into the structured result and appends them to the text.
     */
    private fun publisherSignInRequired(): ControlToolResult = failure(
        code = "publisher_sign_in_required",
        message = "Open this dashboard's Publish to Corvane dialog and complete the human sign-in first. MCP cannot create or read publisher credentials.",
        details = buildJsonObject {
            put("humanActionRequired", true)
            put("credentialsExposed", false)
        }
    )

    /**
     * An id must be 3 to 160 letters, digits, underscores or dashes. Anything else, or a missing
     * value, throws IllegalStateException through check and is reported under the generic failure
     * code.
     */
    private fun requiredHostedId(args: JsonObject, key: String): String {
        val value = text(args, key)
        check(value != null && Regex("[A-Za-z0-9_-]{3,160}").matches(value)) {
            "$key must be a server-issued hosted resource id."
        }
        return value
    }

    /**
     * Only "sha256:" followed by exactly 64 lowercase hex digits passes. "SHA256:..." or a bare
     * hex hash is refused.
     */
    private fun requiredPublicationHash(args: JsonObject, key: String): String {
        val value = text(args, key)
        check(value != null && Regex("sha256:[a-f0-9]{64}").matches(value)) {
            "$key must be an exact sha256:<64 lowercase hex> publication value."
        }
        return value
    }

    /**
     * A missing or negative value throws through check. 0 is accepted.
     */
    private fun requiredNonNegativeLong(args: JsonObject, key: String): Long {
        val value = long(args, key)
        check(value != null && value >= 0L) { "$key must be a non-negative integer." }
        return value
    }

    /**
     * Operations are sorted, so the array order does not depend on the set's iteration order.
     * activeReleaseId is left out, not written as null, when nothing is live.
     */
    private fun hostedDestinationJson(
        destination: HostedDashboardDestination
    ): kotlinx.serialization.json.JsonObject = buildJsonObject {
        put("destinationId", destination.destinationId)
        put("tenantLabel", destination.tenantLabel)
        put("dashboardLabel", destination.dashboardLabel)
        put("stableSlug", destination.stableSlug)
        put("hostname", destination.hostname)
        put("publicUrl", destination.publicUrl)
        put("managedDomain", destination.managedDomain)
        put("generation", destination.generation)
        put("policyVersion", destination.policyVersion)
        destination.activeReleaseId?.let { put("activeReleaseId", it) }
        put("operations", buildJsonArray {
            destination.operations.sorted().forEach { add(JsonPrimitive(it)) }
        })
    }

    /**
     * Only metadata fields are copied. Optional dataAsOf and validatedAt are left out when null.
     */
    private fun hostedReleaseJson(
        release: HostedDashboardRelease
    ): kotlinx.serialization.json.JsonObject = buildJsonObject {
        put("releaseId", release.id)
        put("destinationId", release.destinationId)
        put("candidateHash", release.candidateHash)
        put("state", release.state)
        put("entryPath", release.entryPath)
        put("routeCount", release.routeCount)
        put("totalBytes", release.totalBytes)
        release.dataAsOf?.let { put("dataAsOf", it) }
        put("createdAt", release.createdAt)
        release.validatedAt?.let { put("validatedAt", it) }
    }

    /**
     * releaseId and activeReleaseId are left out when null. After an unpublish that leaves nothing
     * live, the result therefore has no activeReleaseId key.
     */
    private fun hostedLiveResultJson(result: HostedDashboardLiveResult) =
        buildJsonObject {
            put("destinationId", result.destinationId)
            result.releaseId?.let { put("releaseId", it) }
            put("generation", result.generation)
            result.activeReleaseId?.let { put("activeReleaseId", it) }
            put("action", result.action)
        }

    private fun createDashboard(arguments: JsonObject): ControlToolResult {
        // The project is checked before the confirmation, so with no project open the result is
        // no_project_open even when confirmCreate is absent.
        val project = currentProjectRoot() ?: return noProject()
        require(bool(arguments, "confirmCreate") == true) {
            "create_dashboard requires confirmCreate=true."
        }
        // The title is kept exactly as sent. An empty string reads as missing, but a
        // whitespace-only title passes this line and is left to DashboardCatalogStore.
        val title = text(arguments, "title") ?: error("title is required.")
        // The catalog assigns the stable id returned to the caller, which every later call for
        // this dashboard must pass.
        val dashboard = DashboardCatalogStore(project).createDashboard(title)
        return ok(
            "Created dashboard '${dashboard.title}'.",
            buildJsonObject {
                put("dashboardId", dashboard.id)
                put("title", dashboard.title)
                put("nextAction", "create_dashboard_source")
            },
            "Use dashboardId=${dashboard.id} for every source, build, preview, and activation call.",
        )
    }

    private fun renameDashboard(arguments: JsonObject): ControlToolResult {
        val project = currentProjectRoot() ?: return noProject()
        // The id defaults to project-dashboard. Unlike currentStore, no requireDashboard check
        // runs first, so renameDashboard itself must deal with an unknown id.
        val dashboardId = dashboardId(arguments)
        // Titles follow the same rule as in createDashboard: untrimmed, and only an empty string
        // counts as missing.
        val title = text(arguments, "title") ?: error("title is required.")
        val renamed = DashboardCatalogStore(project).renameDashboard(dashboardId, title)
        return ok(
            "Renamed dashboard to '${renamed.title}'.",
            buildJsonObject {
                put("dashboardId", renamed.id)
                put("title", renamed.title)
            },
        )
    }

    private fun getSource(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        // isFile is used here too. A directory at the source path counts as no source.
        if (!store.mainFile.isFile) {
            // With no source, the snapshot's hash and revision are still returned along with the
            // starter text.
            val disk = store.sourceSnapshot()
            return ok(
                "No authored dashboard source exists for this project.",
                buildJsonObject {
                    put("exists", false)
                    put("dashboardId", store.dashboardId)
                    put("contentHash", disk.sourceFingerprint)
                    put("sourceRevision", disk.sourceRevision)
                    put("starterSource", DashboardStore.starterSource())
                    put("nextAction", "create_dashboard_source")
                },
            )
        }
        val disk = store.sourceSnapshot()
        // The source is returned in windows; contentNextOffsetChars points at the next window.
        val offset = int(arguments, "offsetChars")?.coerceIn(0, disk.source.length) ?: 0
        // limitChars 0 is raised to 1, and anything over 120,000 is lowered to 120,000.
        val limit = int(arguments, "limitChars")?.coerceIn(1, 120_000) ?: 40_000
        // drop and take never throw at the end of the text, so a clamped offset simply yields a
        // shorter or empty window.
        val visible = disk.source.drop(offset).take(limit)
        val end = offset + visible.length
        // next is null once the window reaches the end. contentTruncated is then false.
        val next = if (end < disk.source.length) end else null
        return ok(
            "Loaded Dashboard.kt.",
            buildJsonObject {
                put("exists", true)
                put("dashboardId", store.dashboardId)
                put("content", visible)
                // contentHash always describes the whole file, not the returned window, so it can
                // be used as expectedHash after reading any window.
                put("contentHash", disk.sourceFingerprint)
                put("sourceRevision", disk.sourceRevision)
                put("contentOffsetChars", offset)
                put("contentReturnedChars", visible.length)
                put("contentTotalChars", disk.source.length)
                next?.let { put("contentNextOffsetChars", it) }
                put("contentTruncated", next != null)
                put("declaration", json(disk.declaration))
            },
            "Source revision: ${disk.sourceRevision}\nContent hash: ${disk.sourceFingerprint}",
        )
    }

    private fun createSource(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        require(bool(arguments, "confirmCreate") == true) {
            "create_dashboard_source requires confirmCreate=true."
        }
        // exists() is used rather than isFile, so anything at the source path, even a directory,
        // blocks creation.
        if (store.mainFile.exists()) {
            throw IllegalArgumentException(
                "Dashboard source already exists; use write_dashboard_source or patch_dashboard_source.",
            )
        }
        // Content is taken exactly as sent. An empty string reads as missing and produces the
        // starter, and the declaration is then set to the data model.
        val content = text(arguments, "content")
        // The starter is a data dashboard, so its declaration says so.
        if (content == null) store.updateDeclaration(store.declaration().copy(model = "data"))
        // Any supplied content is written unchanged, and the result carries the new hash and
        // revision for the next write or patch.
        val snapshot = store.createAuthoredSource(content ?: DashboardStore.starterSource())
        return sourceMutationResult("Created Dashboard.kt.", store, snapshot)
    }

    private fun writeSource(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        // allowBlank = false turns a whitespace-only file into "content is required.". Comparing
        // expectedHash with the stored source happens inside replaceSource.
        val snapshot = store.replaceSource(
            text(arguments, "content", allowBlank = false) ?: error("content is required."),
            text(arguments, "expectedHash") ?: error("expectedHash is required."),
        )
        return sourceMutationResult("Updated Dashboard.kt.", store, snapshot)
    }

    private fun patchSource(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        // parse turns the arguments into the edit list. Its exceptions go to callTool's handlers;
        // only a failure while applying edits below becomes patch_failed.
        val edits = SourceTextEdits.parse(arguments, "patch_dashboard_source")
        // applyEdits receives all edits at once together with the expected hash, so the edits are
        // applied against one stored version.
        val snapshot = try {
            store.applyEdits(
                edits,
                text(arguments, "expectedHash") ?: error("expectedHash is required."),
            )
        } catch (error: SourceTextEditException) {
            // The failure reports which edit failed and how many times its find text occurred. For
            // example, a matchCount of 0 means the text is gone, and 2 means it is ambiguous
            // without replaceAll.
            return failure(
                "patch_failed",
                error.message ?: "The dashboard patch did not apply.",
                buildJsonObject {
                    put("failedEditIndex", error.failedEditIndex)
                    put("matchCount", error.matchCount)
                },
            )
        }
        // One edit gives "Patched Dashboard.kt.", and three give "Patched Dashboard.kt (3
        // edits).".
        val message = if (edits.size == 1) {
            "Patched Dashboard.kt."
        } else {
            "Patched Dashboard.kt (${edits.size} edits)."
        }
        return sourceMutationResult(message, store, snapshot)
    }

    private fun getDeclaration(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        return ok(
            "Loaded dashboard declaration and lifecycle state.",
            buildJsonObject {
                put("dashboardId", store.dashboardId)
                // exists uses hasSource rather than checking mainFile directly, as the other tools
                // do.
                put("exists", store.hasSource())
                put("declaration", json(store.declaration()))
                // candidateTrustedOnThisComputer is true when recordedManifest exists, which is
                // the manifest activateCandidate will activate. The active branch uses
                // currentManifest the same way.
                store.candidateManifest()?.let { candidate ->
                    put("candidate", json(candidate))
                    put("candidateTrustedOnThisComputer", store.recordedManifest() != null)
                    put("candidateCapabilityGrants", capabilityGrants(store, candidate))
                }
                store.activeManifest()?.let { active ->
                    put("active", json(active))
                    put("activeTrustedOnThisComputer", store.currentManifest() != null)
                    put("activeCapabilityGrants", capabilityGrants(store, active))
                }
                put("buildState", json(store.buildState()))
                // dependencyPolicy is fixed text, the same for every dashboard.
                put(
                    "dependencyPolicy",
                    "V1 accepts exact allowlisted computation dependencies only. Prefer the SDK, " +
                        "kotlinx.html, Kotlin/JDK math and Project DB; chart/browser/presentation " +
                        "dependencies are rejected. kotlinx-serialization-json is parent-shared and " +
                        "must use Corvid's 1.7.3 host " +
                        "version.",
                )
            },
        )
    }

    /**
     * Replaces the whole authoring declaration rather than merging. Any field not sent is reset:
     * lists to empty, datastoreWrite to false, model and publication to null. A caller changing
     * one field must therefore resend the others, or use set_dashboard_dependencies for
     * dependencies alone.
     */
    private fun setDeclaration(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        // entryClass is kept untrimmed. The schema also requires pages, but here a missing pages
        // array simply becomes an empty list.
        val entryClass = text(arguments, "entryClass") ?: error("entryClass is required.")
        // The list readers trim each entry and drop empty or null ones. So ["a", " ", null]
        // becomes ["a"], and a non-array value becomes an empty list.
        val pages = strings(arguments, "pages")
        val dependencies = strings(arguments, "dependencies")
        val runsWorkflows = strings(arguments, "runsWorkflows")
        val networkHosts = strings(arguments, "networkHosts")
        val evidenceLinkHosts = strings(arguments, "evidenceLinkHosts")
        val datastoreWrite = bool(arguments, "datastoreWrite") ?: false
        // A non-array parameters value counts as none. Each element must be an object, or
        // jsonObject throws IllegalArgumentException and the call becomes
        // invalid_dashboard_request.
        val parameters = (arguments["parameters"] as? JsonArray).orEmpty().map {
            val value = it.jsonObject
            // The defaults apply per parameter: type string, required and secret false,
            // description empty. defaultValue refuses an all-space value and treats it as absent.
            DashboardParameterDeclaration(
                propertyName = text(value, "propertyName") ?: error("Every parameter requires propertyName."),
                displayName = text(value, "displayName") ?: error("Every parameter requires displayName."),
                type = text(value, "type") ?: "string",
                required = bool(value, "required") ?: false,
                secret = bool(value, "secret") ?: false,
                defaultValue = text(value, "defaultValue", allowBlank = false),
                options = strings(value, "options"),
                description = text(value, "description") ?: "",
            )
        }
        // The model is kept exactly as sent. Only the exact string "data" lets a publication block
        // omit entryPage below.
        val requestedModel = text(arguments, "model")
        val publication = (arguments["publication"] as? JsonObject)?.let { value ->
            DashboardPublicationDeclaration(
                mode = text(value, "mode") ?: "static",
                entryPage = text(value, "entryPage") ?: run {
                    // Example: model "data" with a block lacking entryPage stores entryPage as an
                    // empty string. Any other model, or none, throws "publication.entryPage is
                    // required...".
                    if (requestedModel != "data") {
                        error("publication.entryPage is required for a page dashboard.")
                    }
                    ""
                },
                staticPages = strings(value, "staticPages"),
                externalLinkHosts = strings(value, "externalLinkHosts"),
                includeOperationalData = bool(value, "includeOperationalData") ?: false,
                datasets = strings(value, "datasets"),
            )
        }
        // updateDeclaration returns a source snapshot, and the reply quotes its contentHash and
        // revision like a source edit does.
        val source = store.updateDeclaration(
            DashboardAuthoringDeclaration(
                entryClass = entryClass,
                pages = pages,
                dependencies = dependencies,
                runsWorkflows = runsWorkflows,
                networkHosts = networkHosts,
                evidenceLinkHosts = evidenceLinkHosts,
                datastoreWrite = datastoreWrite,
                parameters = parameters,
                publication = publication,
                model = requestedModel,
            ),
        )
        return sourceMutationResult("Updated the dashboard declaration.", store, source)
    }

    private fun setDependencies(arguments: JsonObject): ControlToolResult {
        val store = currentStore(arguments) ?: return noProject()
        // This starts from the stored declaration and replaces only the dependency list. An
        // omitted or empty array clears every dependency.
        val source = store.updateDeclaration(
            store.declaration().copy(
                dependencies = strings(arguments, "dependencies"),
            ),
        )
        return sourceMutationResult("Updated dashboard dependencies.", store, source)
    }

    /**
     * Builds a dashboard candidate: checks the project and confirmation, runs the build under a
     * mutex, stores the result or reports the failure, and returns a summary with the follow-up
     * actions.
     */
    private suspend fun buildCandidate(arguments: JsonObject): ControlToolResult {
        // Both lookups run before the confirmation check, so a missing project takes precedence
        // over a missing confirmBuild.
        val store = currentStore(arguments) ?: return noProject()
        val projectRoot = currentProjectRoot() ?: return noProject()
        // Without confirmBuild=true nothing is compiled and the lock is never taken.
        require(arguments.bool("confirmBuild") == true) {
            "build_dashboard_candidate requires confirmBuild=true."
        }
        // The build, the saving of its artifact and the result assembly all run under buildMutex.
        // The return statements inside the lambdas leave buildCandidate directly, and withLock
        // still releases the lock.
        return buildMutex.withLock {
            // resetBuild runs under the lock before compiling. A build that then fails records its
            // failure through recordFailure below.
            store.resetBuild()
            val build = runCatching {
                // runCatching catches every throwable from the pipeline, so a failed build becomes
                // a dashboard_build_failed result instead of reaching callTool.
                buildPipeline.buildDashboard(store, projectRoot, datastore, renderer)
            }.getOrElse { thrown ->
                val dataFailure = thrown.datastoreCause()
                // A build exception carries its own stage and detail; other failures fall back to
                // the data cause and the stack trace.
                val failedStage = (thrown as? DashboardCssException)?.reason
                    ?: if (dataFailure != null) "data_dependency" else "source_or_render_validation"
                // The failure message falls back to "Dashboard build failed." when the exception
                // has none.
                val failureMessage = thrown.message ?: "Dashboard build failed."
                val detail = (thrown as? DashboardCssException)?.ruleName
                    ?: thrown.stackTraceToString()
                // recordFailure stores the message with the detail, which is the CSS rule name for
                // a CSS failure and the full stack trace otherwise. The stack trace is kept in the
                // store and is not put into the reply.
                store.recordFailure(failureMessage, detail)
                val details = buildJsonObject {
                    // Example: a DashboardCssException reports its reason. An exception whose
                    // cause chain holds a DatastoreException among the thrown exception and its
                    // next seven causes reports data_dependency. Anything else reports
                    // source_or_render_validation.
                    put("failedStage", failedStage)
                    if (dataFailure != null) {
                        // The merged datastore details include their own failedStage key,
                        // data_dependency, which replaces the value put above whenever a datastore
                        // cause was found.
                        for ((key, value) in dataDependencyDetails(dataFailure)) {
                            put(key, value)
                        }
                    }
                }
                return failure("dashboard_build_failed", failureMessage, details)
            }
            // The jar is deleted in finally, whether or not saveCandidate succeeds, so a failed
            // save leaves no jar from this build behind.
            try {
                store.saveCandidate(build.jar, build.manifest, build.buildLog)
            } finally {
                build.jar.delete()
            }
            // Warnings from every rendered page are merged into one set, so a warning repeated on
            // several pages is stored once.
            val warning = build.outputs.values.flatMap { it.validation.getWarnings() }.toSet()
            store.setWarnings(warning)
            // Missing settings and grants are judged against the new manifest, since its
            // parameters and capabilities may differ from the active one.
            val missing = missingRequiredSettings(store, build.manifest)
            val missingGrants = missingCapabilityGrants(store, build.manifest)
            // installed is read after saveCandidate and is only compared below, to report whether
            // activating would reset grants.
            val installed = store.currentManifest()
            val data = build.data
            // A data build's summary takes precedence over the settings branches. Missing settings
            // still show up in humanActions, requiredSettingsMissing and nextAction. Example: two
            // entries in data.datasets add "(2 dataset(s) unavailable, see data.datasets)". Any
            // missing-grants sentence is appended to whichever summary was chosen.
            val summary = when {
                // A data-model build has only run data(); its view is still unverified.
                data != null -> "Built a data dashboard candidate and ran data() once" +
                    (if (data.datasets.isEmpty()) "" else
                        " (${data.datasets.size} dataset(s) unavailable, see data.datasets)") +
                    ". Its view has not run yet (view: unverified): check pages with preview_dashboard_render; " +
                    "activation runs every page."
                missing.isEmpty() -> "Built and validated dashboard candidate. Preview it before activation."
                else -> "Built and validated dashboard candidate. Configure its required settings " +
                    "in the app before previewing it."
            }.let { it + missingGrantsSentence(missingGrants) }
            ok(
                summary,
                buildJsonObject {
                    put("candidate", json(build.manifest))
                    // Only data builds report model, view, scriptBytes and the data report. A page
                    // build leaves these keys out.
                    if (data != null) {
                        put("model", "data")
                        put("view", "unverified")
                        put("scriptBytes", build.scriptBytes)
                        put("data", reportJson(data))
                    }
                    put(
                        "pages",
                        buildJsonArray {
                            // A data build lists its declared pages by name only, because no view
                            // was run. Whatever build.outputs holds is listed afterwards.
                            if (data != null) {
                                for (page in build.manifest.pages) add(buildJsonObject { put("page", page) })
                            }
                            for ((page, output) in build.outputs) add(buildJsonObject {
                                put("page", page)
                                // htmlBytes counts UTF-8 bytes, not characters. A page of 1,000
                                // characters with some accented letters therefore reports more
                                // than 1,000.
                                put("htmlBytes", output.html.toByteArray(Charsets.UTF_8).size)
                                put("queryCount", output.queries.size)
                                put("validationAccepted", output.validation.hasNoRejections())
                            })
                        },
                    )
                    // Missing settings or missing grants each make human action required.
                    put("humanActionRequired", missing.isNotEmpty() || missingGrants.isNotEmpty())
                    put("humanActions", buildJsonArray {
                        // Only the setting's name is reported, never its value.
                        for (declaration in missing) {
                            add(buildJsonObject {
                                put("kind", "configure_setting")
                                put("name", declaration.displayName)
                                put("where", "This dashboard's Settings page in Ipek.")
                            })
                        }
                        for (sink in missingGrants) {
                            add(buildJsonObject {
                                put("kind", "grant_capability")
                                put("name", sink)
                                put("where", "The user, in this dashboard's Settings page on this computer.")
                            })
                        }
                    })
                    // Grants are looked up for the new manifest, so they show what the user has
                    // granted for these declared capabilities.
                    put("capabilityGrants", capabilityGrants(store, build.manifest))
                    // Grants reset when activation changes the installed capability hash.
                    put(
                        "grantsResetOnActivation",
                        installed != null && installed.capabilityHash != build.manifest.capabilityHash,
                    )
                    put(
                        "requiredSettingsMissing",
                        buildJsonArray {
                            for (declaration in missing) add(buildJsonObject {
                                put("propertyName", declaration.propertyName)
                                put("displayName", declaration.displayName)
                                put("secret", declaration.secret)
                            })
                        },
                    )
                    // nextAction depends on settings alone. Missing grants do not block
                    // previewing, only the actions that need them.
                    put(
                        "nextAction",
                        if (missing.isEmpty()) "preview_dashboard_render" else "configure_dashboard_settings_in_app",
                    )
                },
                if (missing.isEmpty()) {
                    "Artifact hash: ${build.manifest.artifactHash}\n" +
                        "Next: preview_dashboard_render, then activate_dashboard_candidate."
                } else {
                    "Artifact hash: ${build.manifest.artifactHash}\n" +
                        "Open Dashboard settings, configure the listed fields, then preview and activate."
                },
            )
        }
    }

    private suspend fun previewRender(params: JsonObject): ControlToolResult {
        // The size budget is checked before the project is resolved, so maxHtmlChars 0 or
        // 2,000,000 fails even with no project open.
        val maxHtml = int(params, "maxHtmlChars") ?: 160_000
        require(maxHtml in 1..1_000_000) { "maxHtmlChars must be between 1 and 1000000." }
        val store = currentStore(params) ?: return noProject()
        val root = currentProjectRoot() ?: return noProject()
        // Selección de origen: candidato o activo. Sin source se prefiere el candidato y, si no hay,
        // se usa el activo.
        val source = text(params, "source")?.lowercase()
        // The source value is lowercased first, so "Active" is accepted. Any other word is
        // refused.
        require(source == null || source == "candidate" || source == "active") {
            "source must be \"candidate\" or \"active\"."
        }
        // Examples: with no source and a candidate, the candidate is shown. With no source and no
        // candidate, the active manifest is used. "candidate" never falls back to active, and
        // "active" never looks at the candidate.
        val candidate = if (source == "active") null else store.candidateManifest()
        val active = if (candidate == null && source != "candidate") store.activeManifest() else null
        // Each requested source has its own failure message, and the default case reports that
        // nothing is available at all.
        val manifest = candidate ?: active ?: return failure(
            "dashboard_candidate_missing",
            when (source) {
                "candidate" -> "There is no built, unactivated candidate. Build one to preview changes, or preview the live dashboard with source=\"active\"."
                "active" -> "No dashboard is active on this computer yet. Build, preview and activate a candidate first."
                else -> "Nothing to preview: build and validate a dashboard candidate on this computer first."
            },
        )
        val chosenSource = if (candidate != null) "candidate" else "active"
        // The first declared page is the default. A page not declared by the chosen manifest is
        // refused.
        val page = text(params, "page") ?: manifest.pages.first()
        require(page in manifest.pages) { "Page '$page' is not declared by this ${if (candidate != null) "candidate" else "dashboard"}." }
        // Required settings are checked for the manifest actually being previewed. A blank name
        // falls back to the property name in the message.
        val missing = missingRequiredSettings(store, manifest)
        if (missing.isNotEmpty()) {
            return failure(
                "dashboard_settings_required",
                "Open Dashboard settings and configure: ${missing.joinToString { it.displayName.ifBlank { it.propertyName } }}. Then preview again.",
            )
        }
        // A parameters value that is not an object is treated as empty rather than refused.
        val rawParameters = params["parameters"] as? JsonObject ?: emptyMap<String, JsonElement>()
        require(rawParameters.size <= 100) { "Preview supports at most 100 view parameters." }
        // Data dashboards receive the raw parameters, because they accept string lists as well.
        // The checks below apply to page dashboards only.
        if (manifest.isDataDashboard) {
            return previewDataDashboard(
                store, root, manifest, chosenSource, page, JsonObject(rawParameters), maxHtml,
            )
        }
        // Page dashboards accept one string per name; a list, number or boolean is refused. Names
        // must be 1 to 80 characters, and the _ipek_ prefix is reserved.
        val parameters = rawParameters.entries.associate { (name, value) ->
            require(name.length in 1..80 && !name.startsWith("_ipek_")) { "Invalid preview parameter name." }
            val primitive = value as? JsonPrimitive ?: throw IllegalArgumentException(
                "Preview parameter values must be bounded strings.",
            )
            require(primitive.isString && primitive.content.length <= 2_000) {
                "Preview parameter values must be bounded strings."
            }
            name to primitive.content
        }
        // Keys in ViewState.RESERVED_QUERY_KEYS are dropped from the filters, and each remaining
        // value becomes a one-element list.
        val controlParameters = parameters.filterKeys { it !in ViewState.RESERVED_QUERY_KEYS }
        val query = controlParameters.mapValues { (_, value) -> listOf(value) }
        // Example: {"dir": "desc", "offset": "abc", "q": "late"} gives DESC, offset 0 and search
        // "late". An offset of "-3" becomes 0, and "5000000" becomes 1,000,000. Any dir other than
        // "desc" sorts ascending.
        val state = ViewState(
            page = page,
            sort = parameters["sort"],
            direction = if (parameters["dir"] == "desc") SortDirection.DESC else SortDirection.ASC,
            filters = query,
            offset = parameters["offset"]?.toIntOrNull()?.coerceIn(0, 1_000_000) ?: 0,
            search = parameters["q"],
        )
        // A candidate renders from its artifact directly. The active dashboard goes through
        // renderActive, which loads under buildMutex.
        val output = if (candidate != null) {
            renderCandidate(store, root, manifest, page, state)
        } else {
            renderActive(store, root, manifest, page, state)
        }
        // The HTML is cut to maxHtml characters. htmlTotalChars and htmlTruncated below let the
        // caller tell a cut page from a whole one.
        val html = output.html.take(maxHtml)
        val message = if (candidate != null) {
            "Rendered candidate page '$page'."
        } else {
            "Rendered the active dashboard's page '$page' (no candidate is pending)."
        }
        return ok(
            message,
            buildJsonObject {
                put("dashboardId", store.dashboardId)
                put("page", page)
                put("source", chosenSource)
                put("artifactHash", manifest.artifactHash)
                put("html", html)
                put("htmlTotalChars", output.html.length)
                put("htmlTruncated", html.length < output.html.length)
                // Authored CSS is capped at 40,000 characters, while the authored JavaScript is
                // returned in full.
                put("authoredCss", output.authoredCss?.take(40_000))
                put("authoredJavascript", output.authoredJavascript)
                // A page dashboard's script is never run here, so javascriptExecuted is always
                // false on this path.
                put("javascriptExecuted", false)
                put(
                    "validation",
                    buildJsonObject {
                        put("accepted", output.validation.hasNoRejections())
                        put("unknownClasses", buildJsonArray {
                            output.validation.getUnknownClassNames().sorted().forEach { add(JsonPrimitive(it)) }
                        })
                    },
                )
                put("queries", buildJsonArray { output.queries.forEach { add(it.json()) } })
            },
            "Artifact hash: ${manifest.artifactHash}\nHTML: ${output.html.length} characters; queries: ${output.queries.size}.",
        )
    }


    private fun getBuildStatus(params: JsonObject): ControlToolResult {
        val store = currentStore(params) ?: return noProject()
        // Example: a 50,000-character log with no argument returns its last 12,000 characters with
        // buildLogTruncated true. A missing log reads as empty.
        val tail = params.int("logTailChars")?.coerceIn(1, 40_000) ?: 12_000
        val log = store.buildLog().orEmpty()
        return ok("Loaded dashboard build status.", buildJsonObject {
            put("dashboardId", store.dashboardId); put("buildState", json(store.buildState()))
            // The trusted flags are computed exactly as in getDeclaration: recordedManifest for
            // the candidate, currentManifest for the active dashboard.
            store.candidateManifest()?.let { put("candidate", json(it)); put("candidateTrustedOnThisComputer", store.recordedManifest() != null); put("candidateCapabilityGrants", capabilityGrants(store, it)) }
            store.activeManifest()?.let { put("active", json(it)); put("activeTrustedOnThisComputer", store.currentManifest() != null); put("activeCapabilityGrants", capabilityGrants(store, it)) }
            put("buildLogTail", log.takeLast(tail)); put("buildLogTruncated", log.length > tail)
        })
    }

    private suspend fun activateCandidate(params: JsonObject): ControlToolResult {
        // The project and store are resolved before the confirmation check, and the hash is only
        // checked for presence until the lock is held.
        val store = currentStore(params) ?: return noProject()
        val root = currentProjectRoot() ?: return noProject()
        require(params.bool("confirmActivate") == true) {
            "activate_dashboard_candidate requires confirmActivate=true."
        }
        // Any non-empty string passes here. It must then equal the recorded candidate's
        // artifactHash exactly.
        val expectedHash = params.text("expectedArtifactHash")
            ?: error("expectedArtifactHash is required.")
        // Everything from reading the candidate to activating it runs under buildMutex. No build
        // holding the same lock can therefore replace the candidate between the hash check and
        // finishedManifest.
        buildMutex.withLock {
            // The candidate to activate is recordedManifest, the one getDeclaration reports as
            // trusted on this computer. With none, activation is refused.
            val candidate = store.recordedManifest()
                ?: return failure("dashboard_candidate_missing", "Build and validate a dashboard candidate on this computer before activation.")
            require(candidate.artifactHash == expectedHash) {
                "Dashboard candidate changed. Preview the current candidate and retry with its artifactHash."
            }
            // Activation is refused while any required setting is blank, checked against the
            // candidate's own parameters.
            val missingSettings = missingRequiredSettings(store, candidate)
            if (missingSettings.isNotEmpty()) {
                return failure(
                    "dashboard_settings_required",
                    "Open Dashboard settings and configure: ${missingSettings.joinToString { it.displayName.ifBlank { it.propertyName } }}. Then preview and activate again.",
                )
            }
            var candidateCheck: DashboardItems? = null
            // A data dashboard must pass a view check through checkCandidateView. A page dashboard
            // is rendered page by page in the else branch.
            if (candidate.isDataDashboard) {
                val check = checkCandidateView(store, root, candidate)
                // A single failing page blocks activation, and the check report is returned as
                // viewCheck so the caller sees each failure.
                if (!check.allOk()) {
                    val problems = check.describeProblems("The dashboard's view failed on")
                    return failure(
                        "dashboard_view_check_failed",
                        "$problems Fix the script (preview_dashboard_render shows the error text), rebuild, and activate again.",
                        buildJsonObject { put("viewCheck", check.toJsonArray()) },
                    )
                }
                // The passing report is kept so the success reply can include it.
                candidateCheck = check
            } else {
                // Other dashboards: render every page before activation; the results are not checked.
                for (page in candidate.pages) renderCandidate(store, root, candidate, page)
            }
            // Reaching here means every check passed. For page dashboards, renderCandidate throws
            // on any validation rejection, which aborts activation before finishedManifest.
            // created is read before finishedManifest is called, so it reflects whether a manifest
            // was current before this activation.
            val created = store.currentManifest() == null
            // finishedManifest yields the manifest now reported as active. Its artifact hash goes
            // into the detail text.
            val active = store.finishedManifest()
            // The dashboard's static preview is deleted once the new manifest is active.
            StaticPreviewGenerator(root, store.dashboardId).deletePreview()
            // The analytics event distinguishes a first activation from a later one and marks the
            // origin as ai.
            analytics.track(
                if (created) AnalyticsEvent.DASHBOARD_CREATED else AnalyticsEvent.DASHBOARD_EDITED,
                mapOf("origin" to "ai", "dashboard_id" to store.dashboardId),
            )
            // Missing grants are computed for the newly active manifest, and they decide
            // humanActionRequired.
            val missing = missingCapabilityGrants(store, active)
            val message = "Activated dashboard candidate. The Dashboard tab will hot-load it on its next request." +
                missingGrantsSentence(missing)
            return ok(message, buildJsonObject {
                put("dashboardId", store.dashboardId); put("active", json(active)); put("created", created)
                put("capabilityGrants", capabilityGrants(store, active))
                put("humanActionRequired", missing.isNotEmpty())
                candidateCheck?.let { put("viewCheck", it.toJsonArray()) }
            }, detail = "Active artifact hash: ${active.artifactHash}")
        }
    }

    private fun deleteDashboard(arguments: JsonObject): ControlToolResult {
        // Three lookups follow: the project for its id, the store, which also rejects an unknown
        // dashboardId, and the root for the catalog.
        val project = SessionHolder.currentProject(projectRepository) ?: return noProject()
        val store = currentStore(arguments) ?: return noProject()
        val projectRoot = currentProjectRoot() ?: return noProject()
        require(bool(arguments, "confirmDelete") == true) {
            "delete_dashboard requires confirmDelete=true."
        }
        // A missing revision throws IllegalStateException through checkNotNull, reported under the
        // generic failure code.
        val expectedRevision = checkNotNull(text(arguments, "expectedCurrentRevision")) {
            "expectedCurrentRevision is required."
        }
        // Deletion is bound to the revision the caller last read, so any source change since then
        // refuses it.
        require(store.sourceSnapshot().sourceRevision == expectedRevision) {
            "Dashboard source changed. Read it again and retry with the current sourceRevision."
        }
        val catalog = DashboardCatalogStore(projectRoot)
        // The entry is fetched before deletion, so its id and title are at hand if the directory
        // removal fails.
        val removed = catalog.requireDashboard(store.dashboardId)
        // false from deleteDashboard means the entry vanished between the lookup and the delete.
        require(catalog.deleteDashboard(store.dashboardId)) {
            "The dashboard catalog entry no longer exists."
        }
        // deleteDirectory is wrapped so that both an exception and a false result lead to the
        // restore below.
        val deleted = runCatching { store.deleteDirectory() }
        if (deleted.getOrNull() != true) {
            // Put the catalog entry back before reporting the failed directory removal.
            runCatching { catalog.restoreDashboard(removed.id, removed.title) }
            // getOrThrow rethrows deleteDirectory's exception if it threw. A false or otherwise
            // non-true result reaches the error on the next line instead.
            deleted.getOrThrow()
            error("Ipek could not delete the project dashboard directory.")
        }
        // App-data cleanup picks its directory the same way publicationStore does, so prepared
        // candidates in either location are reset.
        publicationAppDataDir?.let { appDataDir ->
            resetDashboardData(project.id, store.dashboardId, appDataDir)
        } ?: resetDashboardData(project.id, store.dashboardId)
        return ok("Deleted the dashboard and removed its tab.", buildJsonObject {
            put("dashboardId", store.dashboardId)
            put("deleted", true)
            // The value is computed from the id alone: it is false only for project-dashboard.
            put("removedFromCatalog", store.dashboardId != "project-dashboard")
        })
    }

    private suspend fun checkCandidateView(
        store: DashboardStore,
        projectRoot: File,
        trustedManifest: DashboardTrustedManifest,
    ): DashboardItems {
        // Loads the artifact for the given manifest, creates one view and runs loadView with its
        // default view states. The runtime is closed by use after loadView returns.
        return DashboardLoader.load(
            trustedManifest,
            store.artifactFile(trustedManifest),
            store,
        ).use { runtime ->
            val view = runtime.createView()
            // The catalog title is looked up per check and falls back to a fixed name when it
            // cannot be read.
            val dashboardTitle = dashboardTitle(projectRoot, store.dashboardId)
            // Availability is read for this manifest, so the view check sees the same settings and
            // grants as a preview would.
            val availability = store.availabilityOf(trustedManifest)
            loadView(
                viewRunner,
                dataService,
                projectRoot,
                store.dashboardId,
                trustedManifest,
                view,
                dashboardTitle,
                datastore,
                availability,
            )
        }
    }

    /**
     * A missing catalog entry and an exception while reading the catalog both give the fixed
     * fallback title.
     */
    private fun dashboardTitle(projectRoot: File, dashboardId: String): String =
        runCatching { DashboardCatalogStore(projectRoot).findDashboard(dashboardId)?.title }.getOrNull() ?: "Ipek dashboard"

    /**
     * Runs data() of the candidate or active data dashboard and reports its datasets,
     * with a bounded sample of rows.
     */
    private suspend fun previewData(args: JsonObject): ControlToolResult {
        // Example: no arguments give 5 rows per dataset and a 40,000-character budget. maxRows 0
        // is allowed and returns column metadata without rows.
        val maxRowsPerDataset = args.int("maxRows") ?: 5
        require(maxRowsPerDataset in 0..50) { "maxRows must be between 0 and 50." }
        val rowBudgetChars = args.int("maxChars") ?: 40000
        require(rowBudgetChars in 1..400000) { "maxChars must be between 1 and 400000." }
        // datasets must be an array of strings, and any non-string element refuses the call. A
        // value that is not an array counts as absent, meaning every dataset.
        val requestedDatasets = args["datasets"].let { element ->
            (element as? JsonArray)?.map {
                ((it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString } ?: throw IllegalArgumentException("datasets must be a list of dataset ids."))
                    .content
            }?.toSet()
        }

        val store = currentStore(args) ?: return noProject()
        val projectRoot = currentProjectRoot() ?: return noProject()
        // The source value is lowercased before the check, as in previewRender.
        val sourceArg = args.text("source")?.lowercase()
        if (sourceArg != null) {
            require(sourceArg == "candidate" || sourceArg == "active") {
                "source must be \"candidate\" or \"active\"."
            }
        }
        // Examples: no source prefers the candidate and falls back to active. "candidate" never
        // falls back, and "active" skips the candidate entirely.
        val preferCandidate = sourceArg != "active"

        val candidate = if (preferCandidate) store.candidateManifest() else null
        val active = if (candidate == null && sourceArg != "candidate") store.activeManifest() else null
        val manifest = candidate ?: active ?: return failure(
            code = "dashboard_candidate_missing",
            message = "Nothing to preview: build a data dashboard candidate on this computer first.",
        )
        // Page dashboards have no data() to run, so they are refused here and pointed at
        // preview_dashboard_render.
        if (!manifest.isDataDashboard) {
            return failure(
                code = "dashboard_not_data",
                message = "This is a page dashboard (render()); preview_dashboard_data reads data dashboards (model \"data\"). Use preview_dashboard_render.",
            )
        }

        val missingSettings = missingRequiredSettings(store, manifest)
        if (missingSettings.isNotEmpty()) {
            return failure(
                code = "dashboard_settings_required",
                message = "Open Dashboard settings and configure: ${missingSettings.joinToString { declaration -> declaration.displayName.ifBlank { declaration.propertyName } }}. Then preview again.",
            )
        }

        // The active dashboard is loaded under the build lock; a candidate is loaded directly.
        val loadedDashboard = if (candidate != null) {
            // Both branches call load. The render paths use loadCopy for the active dashboard
            // instead.
            DashboardLoader.load(manifest, store.artifactFile(manifest), store)
        } else {
            buildMutex.withLock {
                DashboardLoader.load(manifest, store.artifactFile(manifest), store)
            }
        }
        // data() runs once with the manifest's own pages and artifact hash, and allowEverything
        // set to true. The loaded dashboard is closed once the bundle is built.
        val bundle = loadedDashboard.use { loaded ->
            dataService.load(
                bundleDir = projectRoot,
                bundleId = store.dashboardId,
                view = loaded.createView(),
                pages = manifest.pages,
                pagesHash = manifest.artifactHash,
                store = datastore,
                availability = store.availabilityOf(manifest),
                allowEverything = true,
            )
        }

        // Ids of produced datasets and of unavailable ones both count as known. Asking for an
        // unavailable dataset therefore passes this check but returns no rows for it.
        val declaredIds = bundle.assets.map { it.dataset.id } + bundle.datasets.map { it.id }
        val unknownRequested = (requestedDatasets ?: emptySet()) - declaredIds.toSet()
        // Example: asking for ["leads", "nope"] when data() returned only leads fails with
        // dashboard_dataset_unknown and lists the known ids.
        if (unknownRequested.isNotEmpty()) {
            return failure(
                code = "dashboard_dataset_unknown",
                message = "data() returned no dataset ${unknownRequested.sorted().joinToString()}. Its datasets: ${declaredIds.joinToString()}.",
            )
        }

        // The character budget is shared by the rows of all datasets. Rows are cut whole,
        // never in the middle of a row.
        var charsLeft = rowBudgetChars
        var anyTruncated = false
        val datasetsJson = bundle.assets.map { asset ->
            val dataset = asset.dataset
            buildJsonObject {
                put("id", dataset.id)
                put("title", dataset.title)
                put("description", dataset.description)
                put("idColumn", dataset.idColumn)
                // rowCount is taken from asset.revision, while bytes is the size of the encoded
                // dataset.
                put("rowCount", asset.revision)
                put("bytes", asset.bytes.size)
                put("columns", JsonArray(dataset.columns.map { column ->
                    buildJsonObject {
                        put("name", column.name)
                        put("type", column.type.name)
                        put("description", column.description)
                        column.unit?.let { put("unit", it) }
                    }
                }))
                // Every dataset gets its metadata, but rows are added only for requested datasets,
                // or for all of them when no list was given.
                if (requestedDatasets == null || requestedDatasets.contains(dataset.id)) {
                    // The asset bytes are decoded as UTF-8 JSON. A missing or non-array rows field
                    // gives an empty sample.
                    val parsed = Json.parseToJsonElement(asset.bytes.decodeToString()).jsonObject
                    val rows = parsed["rows"] as? JsonArray ?: JsonArray(emptyList())
                    // String cells of image columns are replaced by a short description
                    // instead of the raw image data.
                    val imageColumns = dataset.columns
                        .filter { it.type == PublicationColumnType.IMAGE }
                        .map { it.name }
                        .toSet()
                    val shown = ArrayList<JsonElement>()
                    for (row in rows.take(maxRowsPerDataset)) {
                        // Image cells are replaced before the row is measured, so the budget
                        // counts the short description rather than the image data.
                        val sanitized = if (row is JsonObject && imageColumns.isNotEmpty()) {
                            JsonObject(row.mapValues { (key, value) ->
                                if (key in imageColumns && value is JsonPrimitive && value.isString) {
                                    JsonPrimitive(PublicationPayloads.describeImageDataUrl(value.content))
                                } else value
                            })
                        } else row
                        // Example: with a 1,000-character budget and rows of 400 characters, two
                        // rows fit and leave 200. The third then sets anyTruncated and stops this
                        // dataset.
                        val rowChars = sanitized.toString().length
                        if (rowChars > charsLeft) {
                            anyTruncated = true
                            // break leaves only this dataset's loop. Later datasets keep trying
                            // with what is left, so a smaller row further on may still fit.
                            break
                        }
                        charsLeft -= rowChars
                        shown += sanitized
                    }
                    // Rows are judged truncated only against the smaller of maxRows and the row
                    // count. For example, 10 rows with maxRows 5, all 5 shown, is not truncated.
                    if (shown.size < minOf(maxRowsPerDataset, rows.size)) {
                        anyTruncated = true
                    }
                    put("rows", JsonArray(shown))
                }
            }
        }

        return ok(
            message = "data() returned ${bundle.assets.size} dataset(s)" +
                (if (bundle.datasets.isNotEmpty()) ", ${bundle.datasets.size} unavailable" else "") +
                " (${bundle.byteSize()} bytes, ${bundle.durationMillis} ms).",
            structuredContent = buildJsonObject {
                put("dashboardId", store.dashboardId)
                put("source", if (candidate != null) "candidate" else "active")
                put("artifactHash", manifest.artifactHash)
                // dataAsOf is null unless the bundle's freshness is a known instant.
                put("dataAsOf", (bundle.dataAsOf as? DataAsOf.Known)?.instant?.toString())
                put("freshness", bundle.freshness.name)
                put("bundleBytes", bundle.byteSize())
                put("dataComputeMillis", bundle.durationMillis)
                put("datasets", JsonArray(datasetsJson))
                put("unavailable", JsonArray(bundle.datasets.map { unavailable ->
                    buildJsonObject {
                        put("id", unavailable.id)
                        put("title", unavailable.title)
                        put("reason", unavailable.reason)
                    }
                }))
                put("rowsTruncated", anyTruncated)
                put("queries", queriesJson(bundle))
                // piiWarnings is added only when the bundle carries warnings, so its absence means
                // none were raised.
                if (bundle.warnings.isNotEmpty()) {
                    put("piiWarnings", JsonArray(bundle.warnings.map(::JsonPrimitive)))
                }
            },
            detail = "Artifact hash: ${manifest.artifactHash}\nNext: preview_dashboard_render to run the view over this data.",
        )
    }


    /**
     * Runs one page of a data dashboard's view with the given URL parameters and reports what it
     * drew. file is the project root, source is "candidate" or "active", and maxElementsRequested
     * is the HTML budget previewRender validated, passed on to toJson.
     */
    private suspend fun previewDataDashboard(store: DashboardStore, file: File, manifest: DashboardTrustedManifest, source: String, page: String, modelParams: JsonObject, maxElementsRequested: Int): ControlToolResult {
        val params = LinkedHashMap<String, List<String>>()
        for ((name, element) in modelParams) {
            // Names must be 1 to 80 characters and must not start with the reserved _ipek_ prefix.
            if (name.length !in 1..80 || name.startsWith("_ipek_")) throw IllegalArgumentException("Invalid preview parameter name.")
            // Example: {"stage": ["ready", "new"]} becomes stage -> [ready, new], and {"id": "42"}
            // becomes id -> [42]. Numbers, nulls and objects throw IllegalStateException, reported
            // under the generic failure code.
            params[name] = when (element) {
                is JsonPrimitive -> (element.takeIf { it.isString }?.content ?: throw IllegalStateException("Preview parameter values must be strings.")).let(::listOf)
                is JsonArray -> buildList { for (item in element) add((item as? JsonPrimitive)?.takeIf { it.isString }?.content ?: throw IllegalStateException("Preview parameter values must be strings.")) }
                else -> throw IllegalStateException("Preview parameter values must be strings or lists of strings.")
            }
            // Each name needs 1 to 50 values of at most 2,000 characters each, so an empty array
            // fails here.
            if (params[name]!!.size !in 1..50 || params[name]!!.any { it.length > 2000 })
                throw IllegalArgumentException("Preview parameter values must be bounded strings.")
        }
        // One view state is built for the chosen page, so loadView below produces exactly one
        // report.
        val viewState = DashboardViewState(page, params)
        // A candidate loads straight from its artifact file; any other source loads its copy under the build lock.
        val runtime = if (source == SOURCE_CANDIDATE) {
            DashboardLoader.load(manifest, store.artifactFile(manifest), store)
        } else {
            // Only the load holds the lock. The view runs after the lock is released, so a slow
            // view does not hold up builds.
            buildMutex.withLock { DashboardLoader.loadCopy(manifest, store.artifactFile(manifest), store) }
        }
        val modelJson = runtime.use { project ->
            loadView(viewRunner, dataService, file, store.dashboardId, manifest, project.createView(), dashboardTitle(file, store.dashboardId), datastore, store.availabilityOf(manifest), viewStates = listOf(viewState))
        }
        // single() relies on the one view state passed in and throws if loadView returns any other
        // number of items.
        val report = modelJson.items.single()
        val json = buildJsonObject {
            put("dashboardId", store.dashboardId); put("page", page); put("source", source); put("artifactHash", manifest.artifactHash)
            put("model", "data")
            // javascriptExecuted is false only when the report's status is engine_unavailable.
            put("javascriptExecuted", report.status != "engine_unavailable")
            // toJson's keys are merged into the payload, and maxElementsRequested bounds the HTML
            // it includes.
            for ((key, value) in toJson(report, true, maxElementsRequested)) put(key, value)
            put("data", reportJson(modelJson.options))
        }
        val summary = if (report.isOk) "Ran the view of page '$page' (${report.nodes ?: 0} elements, ${report.renderMillis ?: 0L} ms)." else "The view of page '$page' did not pass: ${report.describe()}"
        // Script errors (status "errors") still return ok with the errors in the payload. Any
        // other non-passing status becomes dashboard_view_failed with the same payload.
        return if (report.isOk || report.status == "errors") ok(summary, json, "Artifact hash: ${manifest.artifactHash}\nStatus: ${report.status}; errors: ${report.errors.size}.")
        else failure("dashboard_view_failed", summary, json)
    }

    /**
     * Loads the candidate artifact, renders one page with the given view state and closes the
     * runtime. Action links are rendered with "preview-" plus the first 24 characters of
     * DashboardStore.keyOf(actionId), and the callback's second argument is ignored. A render with
     * any validation rejection throws IllegalArgumentException, carrying the first issue's message
     * or a fallback.
     */
    private suspend fun renderCandidate(
        store: DashboardStore, file: File, manifest: DashboardTrustedManifest,
        viewId: String, viewState: ViewState = ViewState(viewId),
    ): DashboardRenderOutput {
        val output = DashboardLoader.load(manifest, store.artifactFile(manifest), store).use { runtime ->
            renderer.renderToFile(file, store.dashboardId, runtime.createView(), viewState, datastore, store.availabilityOf(manifest), { actionId, _ -> "preview-${DashboardStore.keyOf(actionId).take(24)}" }).also {
                require(it.validation.hasNoRejections()) { "${it.validation.issues.firstOrNull()?.message ?: "Candidate render was rejected."}" }
            }
        }
        return output
    }

    private suspend fun renderActive(
        store: DashboardStore, file: File, manifest: DashboardTrustedManifest,
        viewId: String, viewState: ViewState,
    ): DashboardRenderOutput {
        // The active dashboard is loaded under the build lock.
        val runtime = buildMutex.withLock { DashboardLoader.loadCopy(manifest, store.artifactFile(manifest), store) }
        // The artifact is loaded under buildMutex and rendered after the lock is released. The
        // render matches renderCandidate's, including the preview action keys and the rejection
        // check.
        val output =
            runtime.use { rt ->
                renderer.renderToFile(file, store.dashboardId, rt.createView(), viewState, datastore, store.availabilityOf(manifest), { actionId, _ -> "preview-${DashboardStore.keyOf(actionId).take(24)}" }).also {
                    require(it.validation.hasNoRejections()) { "${it.validation.issues.firstOrNull()?.message ?: "Active dashboard render was rejected."}" }
                }
            }
        return output
    }

    /**
     * Reports, for each declared capability, whether the user has granted it for this manifest,
     * plus the missing list from missingCapabilityGrants. Undeclared capabilities are not listed
     * at all.
     */
    private fun capabilityGrants(store: DashboardStore, manifest: DashboardTrustedManifest): JsonObject {
        val grants = store.grantsFor(manifest)
        return buildJsonObject {
            put("datastoreWrite", buildJsonObject {
                put("declared", manifest.datastoreWrite)
                put("granted", grants.datastoreWrite)
            })
            put("runsWorkflows", buildJsonArray {
                manifest.runsWorkflows.forEach { workflowId ->
                    add(buildJsonObject {
                        put("workflowId", workflowId)
                        put("granted", workflowId in grants.runsWorkflows)
                    })
                }
            })
            put("networkHosts", buildJsonArray {
                manifest.networkHosts.forEach { host ->
                    add(buildJsonObject {
                        put("host", host)
                        put("granted", host in grants.networkHosts)
                    })
                }
            })
            put("missing", buildJsonArray { missingCapabilityGrants(store, manifest).forEach { add(JsonPrimitive(it)) } })
            put("grantedBy", "The user, in this dashboard's Settings page on this computer.")
        }
    }

    /**
     * Example: datastoreWrite declared but not granted, workflows [sync, export] with only sync
     * granted, and host h1 ungranted give [datastoreWrite, runsWorkflow:export, networkHost:h1].
     */
    private fun missingCapabilityGrants(store: DashboardStore, manifest: DashboardTrustedManifest): List<String> {
        val grants = store.grantsFor(manifest)
        return buildList {
            if (manifest.datastoreWrite && !grants.datastoreWrite) add("datastoreWrite")
            manifest.runsWorkflows.filterNot { it in grants.runsWorkflows }.forEach { add("runsWorkflow:$it") }
            manifest.networkHosts.filterNot { it in grants.networkHosts }.forEach { add("networkHost:$it") }
        }
    }

    // Looks at most 8 levels down the cause chain for a datastore error.
    private fun Throwable.datastoreCause(): DatastoreException? =
        generateSequence(this) { it.cause }
            .take(8)
            .filterIsInstance<DatastoreException>()
            .firstOrNull()

    /**
     * failedStage is always data_dependency here. datastoreNextActions is added only when the
     * error has details.
     */
    private fun dataDependencyDetails(error: DatastoreException): JsonObject = buildJsonObject {
        put("failedStage", "data_dependency")
        put("datastoreErrorCode", error.codeName)
        error.missingObject?.let { put("missingObject", it) }
        if (error.details.isNotEmpty()) {
            putJsonArray("datastoreNextActions") {
                for (action in error.details) add(JsonPrimitive(action))
            }
        }
    }

    /**
     * Every source or declaration change replies with the new hash and revision, which the next
     * write, patch or delete must quote.
     */
    private fun sourceMutationResult(
        message: String,
        store: DashboardStore,
        snapshot: DashboardSourceSnapshot,
    ): ControlToolResult = ok(
        message,
        buildJsonObject {
            put("dashboardId", store.dashboardId)
            put("contentHash", snapshot.sourceFingerprint)
            put("sourceRevision", snapshot.sourceRevision)
            put("declaration", json(snapshot.declaration))
            put("nextAction", "build_dashboard_candidate")
        },
        "Source revision: ${snapshot.sourceRevision}\nContent hash: ${snapshot.sourceFingerprint}",
    )

    /**
     * canonicalFile resolves relative parts and symbolic links, so roots from separate calls
     * compare and combine consistently.
     */
    private fun currentProjectRoot(): File? =
        SessionHolder.currentProject(projectRepository)?.folderPath?.let { File(it).canonicalFile }

    /**
     * Returns null only when no project is open. An unknown dashboardId throws from
     * requireDashboard instead.
     */
    private fun currentStore(arguments: JsonObject): DashboardStore? =
        SessionHolder.currentProject(projectRepository)?.let { project ->
            val root = File(project.folderPath).canonicalFile
            // The id is trimmed and defaults to project-dashboard, so whitespace-only also means
            // the default.
            val dashboardId = arguments.dashboardId()
            // Checks the dashboard id before the store is opened.
            DashboardCatalogStore(root).requireDashboard(dashboardId)
            DashboardStore(project.id, root, settingsRepository, dashboardId)
        }

    private fun noProject(): ControlToolResult =
        failure("no_project_open", "Open a project before using dashboard tools.")

    /**
     * A symbol lookup takes precedence over section. Otherwise the lowercased section picks a
     * reference text, with guide as the default. The guide also carries a fixed runtimeSupport
     * object, and an unknown section fails with the allowed names.
     */
    private fun styleGuide(arguments: JsonObject): ControlToolResult {
        val symbol = arguments.text("symbol")
        if (symbol != null) {
            // An empty lookup result fails and points at the api section's index.
            val entries = DashboardGuides.sdkSource.lookup(symbol)
            if (entries.isEmpty()) return failure(
                "symbol_not_found",
                "No dashboard SDK declaration is named '$symbol'. " +
                    "Call get_dashboard_style_guide with section=\"api\" for the index.",
            )
            // At most eight matches are rendered. maxChars is clamped to 1,000-60,000, so 500
            // becomes 1,000 and an absent value gives 16,000.
            val text = DashboardGuides.sdkSource.render(
                entries.take(8),
                maxChars = arguments.int("maxChars")?.coerceIn(1_000, 60_000) ?: 16_000,
            )
            // The message counts every match, even when more than the eight rendered were found.
            return ok(
                "Loaded ${entries.size} dashboard SDK declaration(s) named '$symbol'.",
                buildJsonObject {
                    put("section", "api")
                    put("symbol", symbol)
                    put("reference", text)
                },
                text,
            )
        }

        // The section name is lowercased, so "CSS" selects the css reference.
        val section = arguments.text("section")?.lowercase() ?: "guide"
        val content = when (section) {
            "guide" -> return ok(
                "Loaded the dashboard authoring guide.",
                buildJsonObject {
                    put("section", "guide")
                    // The guide text is put both into the structured payload and into the text
                    // result.
                    put("guide", DashboardAgentStyleGuide)
                    putJsonObject("runtimeSupport") {
                        put("dataDashboards", true)
                        put("viewRuntimeContract", 2)
                        put("authoredJavaScript", true)
                        put("javascriptWithActions", true)
                        put("executedPreview", true)
                        put("authoredTypeScript", false)
                        put("multiFileFrontend", false)
                        put("runtimeLibraryLoading", false)
                        put("interactiveSnapshotPreparation", true)
                        put("mcpSnapshotPreparation", true)
                        put("interactiveQueryRouting", false)
                        put("remotePublishing", true)
                        put("publishingDestination", "ipek_hosted_moderated")
                        put("javascriptDiagnostics", "executed_preview_with_error_text")
                        put(
                            "browserSdkCapabilities",
                            JsonArray(listOf(JsonPrimitive("ipek-view-runtime-2"))),
                        )
                        put("interactiveRuntimeStatus", "javafx_opaque_frame_with_trusted_parent")
                        put("engine", "JavaFX WebView (WebKit)")
                        put("sharedFxThreadHangRisk", true)
                    }
                },
                DashboardAgentStyleGuide,
            )
            "markup" -> DashboardGuides.describeMarkupRules()
            "css" -> DashboardGuides.describeCss()
            "view" -> DashboardGuides.describeDataDashboard()
            "pages" -> DashboardAgentPageGuide
            "libraries" -> DashboardGuides.describeBuild()
            "api" -> DashboardGuides.describeApi()
            else -> return failure(
                "invalid_argument",
                "Unknown dashboard reference section '$section'. Choose one of: " +
                    DashboardGuides.sectionNames.joinToString() + ".",
            )
        }
        // Every non-guide section replies in one shape: the section name and its reference text.
        return ok(
            "Loaded the dashboard $section reference.",
            buildJsonObject {
                put("section", section)
                put("reference", content)
            },
            content,
        )
    }

    /**
     * Example: ok("Loaded.", payload, "Hash: x") gives the text "Loaded.\nHash: x". A blank detail
     * adds nothing. In the structured content, the payload's keys come after ok and message, and
     * Map.plus keeps the payload's value on any clash.
     */
    private fun ok(
        message: String,
        structuredContent: JsonObject,
        detail: String = "",
    ): ControlToolResult = ControlToolResult(
        text = buildString {
            append(message)
            if (detail.isNotBlank()) append('\n').append(detail)
        },
        structuredContent = JsonObject(
            mapOf("ok" to JsonPrimitive(true), "message" to JsonPrimitive(message)) +
                structuredContent,
        ),
        isError = false,
    )

    /**
     * The text result keeps the full message and renders each detail as key: value, cut to 300
     * characters. The structured message is cut to 1,000 characters. Detail keys are put last, so
     * a detail named like ok, errorCode or message would replace that field.
     */
    private fun failure(
        code: String,
        message: String,
        details: JsonObject = JsonObject(emptyMap()),
    ): ControlToolResult = ControlToolResult(
        text = buildString {
            append(message)
            append("\nError code: ").append(code)
            for ((key, value) in details) {
                val rendered = (value as? JsonPrimitive)?.content ?: value.toString()
                append('\n').append(key).append(": ").append(rendered.take(300))
            }
        },
        structuredContent = buildJsonObject {
            put("ok", false)
            put("errorCode", code)
            put("message", message.take(1_000))
            for ((key, value) in details) put(key, value)
        },
        isError = true,
    )

    /**
     * A required parameter counts as missing when its stored value, read for this manifest, is
     * null, empty or only whitespace. Optional parameters never do.
     */
    private fun missingRequiredSettings(
        store: DashboardStore,
        manifest: DashboardTrustedManifest,
    ): List<DashboardParameterDeclaration> =
        manifest.parameters.filter {
            it.required && store.settingValue(it.propertyName, manifest).isNullOrBlank()
        }

    /**
     * Example: [datastoreWrite, networkHost:h1] gives " Actions that need datastoreWrite,
     * networkHost:h1 will be refused until..." An empty list gives an empty string, so summaries
     * can append it unconditionally.
     */
    private fun missingGrantsSentence(missing: List<String>): String =
        if (missing.isEmpty()) ""
        else " Actions that need ${missing.joinToString(", ")} will be refused until the user " +
            "grants them in this dashboard's Settings page on this computer; tell the user what to tick."

    /**
     * Declarations, manifests and build states are encoded with the store's own Json format, and
     * query metrics are hand-built with their optional fields left out when null. Any other type
     * throws IllegalStateException.
     */
    private fun json(value: Any): JsonElement = when (value) {
        is DashboardAuthoringDeclaration -> DashboardStore.jsonFormat().encodeToJsonElement(value)
        is DashboardTrustedManifest -> DashboardStore.jsonFormat().encodeToJsonElement(value)
        is DashboardBuildState -> DashboardStore.jsonFormat().encodeToJsonElement(value)
        is DashboardQueryMetric -> buildJsonObject {
            put("index", value.index)
            value.label?.let { put("label", it) }
            put("durationMillis", value.durationMillis)
            value.rowCount?.let { put("rowCount", it) }
            value.truncated?.let { put("truncated", it) }
            value.errorType?.let { put("errorType", it) }
        }
        else -> error("Unsupported dashboard JSON value ${value::class.simpleName}.")
    }

    /**
     * The companion holds the builders listTools uses to describe each tool and its JSON Schema
     * input.
     */
    private companion object {
        const val LIST_DASHBOARDS = "list_dashboards"
        const val CREATE_DASHBOARD = "create_dashboard"
        const val RENAME_DASHBOARD = "rename_dashboard"
        const val GET_SOURCE = "get_dashboard_source"
        const val CREATE_SOURCE = "create_dashboard_source"
        const val WRITE_SOURCE = "write_dashboard_source"
        const val PATCH_SOURCE = "patch_dashboard_source"
        const val GET_DECLARATION = "get_dashboard_declaration"
        const val SET_DECLARATION = "set_dashboard_declaration"
        const val SET_DEPENDENCIES = "set_dashboard_dependencies"
        const val BUILD_CANDIDATE = "build_dashboard_candidate"
        const val PREVIEW_RENDER = "preview_dashboard_render"
        const val PREVIEW_DATA = "preview_dashboard_data"
        const val DEFAULT_PREVIEW_DATA_ROWS = 5
        const val MAX_PREVIEW_DATA_ROWS = 50
        const val DEFAULT_PREVIEW_DATA_CHARS = 40000
        const val MAX_PREVIEW_DATA_CHARS = 400000
        const val ACTIVATE_CANDIDATE = "activate_dashboard_candidate"
        const val GET_BUILD_STATUS = "get_dashboard_build_status"
        const val GET_STYLE_GUIDE = "get_dashboard_style_guide"
        const val INSPECT_PUBLICATION = "inspect_dashboard_publication"
        const val PREPARE_PUBLICATION = "prepare_dashboard_publication"
        const val LIST_HOSTED_DESTINATIONS = "list_hosted_dashboard_destinations"
        const val PUBLISH_TO_IPEK = "publish_dashboard_to_ipek"
        const val LIST_HOSTED_RELEASES = "list_hosted_dashboard_releases"
        const val ROLLBACK_HOSTED = "rollback_hosted_dashboard"
        const val UNPUBLISH_HOSTED = "unpublish_hosted_dashboard"
        const val DELETE_DASHBOARD = "delete_dashboard"
        const val DEFAULT_SOURCE_RETURN_CHARS = 40000
        const val MAX_SOURCE_RETURN_CHARS = 120000
        const val MAX_PREVIEW_HTML_CHARS = 160000
        const val PREVIEW_SOURCE_CANDIDATE = "candidate"
        const val PREVIEW_SOURCE_ACTIVE = "active"
        const val GRANTED_BY = "The user, in this dashboard's Settings page on this computer."
        const val MAX_PREVIEW_CSS_CHARS = 40000
        const val DEFAULT_BUILD_LOG_RETURN_CHARS = 12000
        const val MAX_BUILD_LOG_RETURN_CHARS = 40000

        private const val SOURCE_CANDIDATE = "candidate"
    

        /**
         * readOnly and idempotent default to true. No tool in listTools passes idempotent, so
         * every tool advertises idempotentHint true. outputSchema is always an open object schema,
         * since results carry tool-specific keys.
         */
        fun tool(
            name: String,
            title: String,
            description: String,
            inputSchema: JsonObject,
            readOnly: Boolean = true,
            destructive: Boolean = false,
            idempotent: Boolean = true,
            openWorld: Boolean = false,
        ): IpekMcpToolDefinition = IpekMcpToolDefinition(
            name = name,
            title = title,
            description = description,
            inputSchema = inputSchema,
            outputSchema = schema(additionalProperties = true),
            readOnlyHint = readOnly,
            destructiveHint = destructive,
            idempotentHint = idempotent,
            openWorldHint = openWorld,
        )

        /**
         * The schema requires entryClass and pages. setDeclaration itself insists only on
         * entryClass and reads a missing pages array as empty.
         */
        fun declarationSchema(): JsonObject = schema(
            listOf("entryClass", "pages"),
            dashboardProperties(
                "entryClass" to string("Fully qualified no-argument DashboardView class."),
                "model" to buildJsonObject {
                    // model allows only "data". Omitting it is how an existing page dashboard
                    // stays on render().
                    put("type", "string")
                    put("enum", JsonArray(listOf(JsonPrimitive("data"))))
                    put("description", "\"data\" for a data dashboard (SDK 1.5: data() + javascript() view; new dashboards). Omit only for an existing page dashboard that draws with render().")
                },
                "pages" to array(string("Page id."), "One to 100 dashboard page ids; the first is the entry page. A data dashboard may not use 'data', 'app' or ids starting with '_'."),
                "dependencies" to array(string("Exact coordinate."), "Allowlisted computation dependencies."),
                "runsWorkflows" to array(string("Workflow id."), "Workflow ids dashboard actions may request."),
                "networkHosts" to array(string("Normalized hostname."), "HTTPS hosts direct dashboard requests may target."),
                "evidenceLinkHosts" to array(string("Normalized hostname."), "HTTPS hosts the read-only evidence-link helper may open."),
                "datastoreWrite" to boolean_("Whether actions may propose revision-bound Project DB writes."),
                "publication" to schema(properties = mapOf(
                    "mode" to string("Publication mode; only 'static' is supported."),
                    "entryPage" to string("Page dashboards only (required there): the declared page published as index.html. A data dashboard publishes every page and enters at the first."),
                    "staticPages" to array(string("Page id."), "Page dashboards only: declared pages published at their default state."),
                    "externalLinkHosts" to array(string("Normalized hostname."), "HTTPS hosts links may open on the published site."),
                    "includeOperationalData" to boolean_("Allow _ipek_* operational helpers (recentRuns, automations) in the publication; default false."),
                    "datasets" to array(string("Dataset id: 1-64 lowercase letters, digits or dashes; not 'index'."), "Page dashboards only: AI-readable datasets publicationData(ctx) must return, at most 20. A data dashboard publishes every dataset data() returns and must leave this empty."),
                )),
                "parameters" to array(schema(
                    listOf("propertyName", "displayName"),
                    mapOf(
                        "propertyName" to string("Public mutable Kotlin property name."),
                        "displayName" to string("Human-facing settings label."),
                        "type" to enum_("string", "int", "float", "boolean", "enum", "list"),
                        "required" to boolean_("Whether a value is required before rendering."),
                        "secret" to boolean_("Store this string in device-local app settings rather than the project folder."),
                        "defaultValue" to string("Non-secret default value."),
                        "options" to array(string("Allowed value."), "Required options for enum parameters."),
                        "description" to string("Human-facing help text."),
                    ),
                ), "Dashboard settings declarations."),
            ),
        )

        /**
         * linkedMapOf keeps dashboardId as the first property, with the tool's own properties
         * after it in the order given. A local entry named dashboardId would replace the shared
         * description.
         */
        fun dashboardProperties(vararg local: Pair<String, JsonObject>): Map<String, JsonObject> =
            linkedMapOf(
                "dashboardId" to string(
                    "Stable id from list_dashboards or create_dashboard. Omitted, it means the project's original dashboard (project-dashboard). run-health is built in and has no source.",
                ),
            ).apply { putAll(local) }

        /**
         * additionalProperties defaults to false, so clients are told that only the listed
         * properties are accepted. required is left out entirely when empty rather than written as
         * an empty array.
         */
        fun schema(
            required: List<String> = emptyList(),
            properties: Map<String, JsonObject> = emptyMap(),
            additionalProperties: Boolean = false,
        ): JsonObject = buildJsonObject {
            put("type", "object")
            put("properties", JsonObject(properties))
            if (required.isNotEmpty()) put("required", JsonArray(required.map(::JsonPrimitive)))
            put("additionalProperties", additionalProperties)
        }

        /**
         * string, integer and boolean_ all go through typed, so every such property carries a
         * description.
         */
        fun string(description: String): JsonObject = typed("string", description)

        fun integer(description: String): JsonObject = typed("integer", description)

        fun boolean_(description: String): JsonObject = typed("boolean", description)

        /**
         * enum_ emits a string type with the allowed values and no description.
         */
        fun enum_(vararg values: String): JsonObject = buildJsonObject {
            put("type", "string")
            put("enum", JsonArray(values.map(::JsonPrimitive)))
        }

        /**
         * array carries its own description. The item schema usually has a shorter one.
         */
        fun array(items: JsonObject, description: String): JsonObject = buildJsonObject {
            put("type", "array")
            put("items", items)
            put("description", description)
        }

        fun typed(type: String, description: String): JsonObject = buildJsonObject {
            put("type", type)
            put("description", description)
        }
    
    }
}

// Converts dashboard values to JSON elements, builds tool definitions, and builds the JSON schema
// objects that describe dashboard declarations and their settings.

private const val DashboardAgentDependencyGuide: String =
    "V1 accepts exact allowlisted computation dependencies only. Prefer the SDK, " +
        "kotlinx.html, Kotlin/JDK math and Project DB; chart/browser/presentation " +
        "dependencies are rejected. kotlinx-serialization-json is parent-shared and " +
        "must use Ipek's 1.7.3 host version."

/**
 * Built once when this file's class is initialised, by joining a fixed header,
 * DashboardDocs.guideText and the rules below. styleGuide returns it for section guide, in both
 * the text and the structured payload.
 */
internal val DashboardAgentStyleGuide: String =
    "# Ipek dashboard authoring contract\n\nExact references: section view " +
        "(the ipek API for javascript()), api (SDK declarations, or symbol=<Name>), " +
        "css and libraries. Sections markup and pages describe older page " +
        "dashboards.\n\n" +
        DashboardDocs.guideText +
        """

## More rules

A project may contain up to five dashboards. Call `list_dashboards` first and pass the selected stable `dashboardId`
through every source, declaration, build, preview, activation, rename, or deletion call. Call `create_dashboard`
before authoring an additional dashboard.

Explicit user-initiated actions may use bounded, brokered `ActionStep.HttpRequest` calls, including requests to
Linear, Slack, or model-provider APIs, when the trusted declaration grants the exact domain and settings. Prefer
a worker/workflow when work is long-running, costly, reusable, scheduled, multi-step, retryable, or needs an
inspectable materialized result, but do not insist on one when the direct action can safely express and surface
what the user requested. Current direct HTTP actions report bounded success/failure but do not expose response
bodies; use a materializing workflow when returned content must appear in the dashboard. data() never writes,
calls a network or runs a model: put that work in workers and read their results from the Project DB.

Ipek owns the safety and visual foundation: palette variables, IBM Plex Sans and Mono, page background, controls,
focus states, status semantics, and the sandbox. Dashboard code owns composition: responsive grids, data density,
label strategy, and SVG geometry built with `v.svg`. `stylesheet()` may return bounded dashboard-scoped CSS under a
unique root class such as `.sales-dashboard`; imports, URLs, fonts and theme overrides are rejected (section css).
Dense charts should choose readable label density: sparse axis ticks plus a summary, or a table when exact values matter.

The view runs in the EXISTING JavaFX WebView (WebKit), not Chromium, in an opaque sandboxed frame. Termination and
performance: never use endless loops, busy waits, unbounded recursion or setInterval polling; bound every loop by
capped input, debounce input (the runtime controls already do), and keep a render under a few milliseconds by
filtering before drawing and paging long lists. These practices reduce accidental hangs; they are NOT a security
boundary or proof of termination. A runaway script can stall the shared FX thread and require restarting Ipek.

Never edit `.ipek/dashboard` or `.ipek/dashboards` with shell or generic file tools, never inspect or change Ipek's
temporary build directories, and report lifecycle failures with their exact diagnostics instead of working around
them. Source edits are protected by `dashboard_source` agent checkpoints; there is intentionally no version list.

Hosted publishing requires a separate disabled-by-default Agent permission, prior human sign-in, a server-returned
destination, exact destination generation/policy/audience/candidate metadata, and explicit confirmation. Use
`inspect_dashboard_publication`, `prepare_dashboard_publication`, `list_hosted_dashboard_destinations`,
`publish_dashboard_to_ipek`, `list_hosted_dashboard_releases`, `rollback_hosted_dashboard` and
`unpublish_hosted_dashboard` in that order as applicable. Never guess IDs/domains, weaken the audience, or treat
preparation as upload permission. These tools return metadata only (never customer values or credentials)."""

/**
 * The page guide places DashboardScriptContract's JavaScript contract between its introduction and
 * the fixed rules. styleGuide returns it for section pages.
 */
internal val DashboardAgentPageGuide: String =
    "# Page dashboards (SDK 1.0-1.4, render())\n\n" +
        "Older dashboards draw each page with Kotlin render() and " +
        "pre-render published routes. They keep working, but new dashboards " +
        "and migrations use data dashboards (section guide). Exact " +
        "references: section api, markup, css and libraries.\n\nChoosing the " +
        "shape. A dashboard is one of two shapes. Read-only and " +
        "interactive: `javascript()`, render the\nbounded set once and " +
        "filter, sort and page it in the browser (below). With actions " +
        "(buttons that write the\nProject DB, start workflows or call a " +
        "declared host): no JavaScript, because an interactive dashboard " +
        "cannot\ncontain mutating actions; lists, filters, sort and paging " +
        "come from `ctx.collection`, actions from `ctx.form`.\nA review " +
        "queue is the second shape.\n\n" +
        DashboardScriptContract.getJavascriptContract() +
        "\n" +
        """
A project may contain up to five dashboards. Call `list_dashboards` first and pass the selected stable
`dashboardId` through every source, declaration, build, preview, activation, rename, or deletion call.
Call `create_dashboard` before authoring an additional dashboard. Each dashboard is one `Dashboard.kt`
file containing a no-argument `DashboardView`. Prefer
`RenderContext.operationalSnapshot`, `automations`, and `recentRuns` for bounded typed Ipek operational data;
use `RenderContext.query` for domain-specific Project DB and return fast, deterministic HTML. JavaScript, remote resources,
iframes, embedded documents, and direct file/process/network/model work do not belong in `render()`.
Explicit user-initiated actions may use bounded, brokered `ActionStep.HttpRequest` calls, including requests to
Linear, Slack, or model-provider APIs, when the trusted declaration grants the exact domain and settings. Prefer
a worker/workflow when work is long-running, costly, reusable, scheduled, multi-step, retryable, or needs an
inspectable materialized result, but do not insist on one when the direct action can safely express and surface
what the user requested. Current direct HTTP actions report bounded success/failure but do not expose response
bodies; use a materializing workflow when returned content must appear in the dashboard.

Ipek owns the safety and visual foundation: palette variables, IBM Plex Sans and Mono, page background, controls, focus
states, status semantics, and CSP. Dashboard code owns composition: arbitrary safe markup, responsive grids,
data density, label strategy, and inline SVG geometry. `stylesheet()` may return bounded dashboard-scoped CSS;
imports, URLs, fonts, scripts, external assets, and theme/media overrides are rejected. Prefer a unique root class
such as `.sales-dashboard` and scope every custom selector beneath it. The app vocabulary (`page`, `head`, `grid`,
`panel`, `stat`, `table`, `pill`, `banner`, `action`, `row`, `stack`, `dim`, `pos`, `neg`) is a helper library,
not a ceiling.

Limits and validator rules (read before the first build). Every `RenderContext.query`/`queryNamed` is capped at
1,000 rows (5,000 hard ceiling), 8 MiB of result, and 5 seconds; a result cut at the row cap FAILS CLOSED with
`DashboardQueryTruncatedException` — aggregate or filter in SQL so the whole result fits, or use `queryBounded` /
`queryBoundedNamed` for an intentional prefix (explicit ORDER BY) and show the reader when `Rows.truncated` is set.
One render may run 100 queries and emit 4 MiB of HTML. Markup: `style=` may contain only `--h`, `--w`, `--v`
fractions in 0.0-1.0; every href/src/action must be a relative app route — external pages go through
`evidenceLink` (declared in `evidenceLinkHosts`), forms through `ctx.form` — and there are no scripts, iframes,
`data:`/`javascript:` URLs, or theme attributes. Authored CSS: no `@import`, `url()`, fonts, `!important`,
`html`/`body`/`:root` selectors, `prefers-color-scheme`, or redefinition of Ipek tokens; colour-bearing properties
(color, background, border*, fill, stroke, box-shadow, text-shadow) may use only Ipek palette variables or the
keywords currentColor/transparent/inherit/none — never hex, rgb()/hsl(), or named colours. `border: 1px solid` is
fine (it inherits currentColor).

Lifecycle for one dashboardId: get/create source -> write/patch source with `expectedHash` -> set declarations -> build candidate ->
the user configures any required candidate settings and grants declared capabilities in the app -> preview every
important page -> activate with the candidate `artifactHash`. Never activate a failed or unreviewed candidate. Never edit `.ipek/dashboard` or `.ipek/dashboards`
with shell/generic
file tools or inspect/mutate Ipek temporary build directories. Preserve exact build diagnostics and report a
lifecycle failure instead of bypassing it. Source edits are protected by `dashboard_source` agent checkpoints;
there is intentionally no version list.

Lists, filters and paging. `ctx.collection` gives a list search, filter selects, sort links, paging, an empty
state and a result count, without hand-written pagers or filter chips:
`val needs = ctx.collection(id = "needs", state = state, rows = ctx.queryNamed("NEEDS", "SELECT ... FROM needs_overview ORDER BY need_id"),
  rowId = CollectionField.text("need_id"), search = listOf(CollectionField.text("title")), filters = listOf(CollectionFilter.tokens("source", "source_tokens")),
  sorts = listOf(CollectionSort.number("trend", "trend_score"), CollectionSort.instant("recent", "last_heard_at")), defaultSort = "trend", pageSize = 50, maxRows = 1000)`.
Controls: `needs.controls(this) { needs.searchInput(this, "Search"); needs.filterSelect(this, "source", listOf("zendesk" to "Zendesk"), "Sources");
  needs.applyButton(this) }` and `needs.sortLink(this, "trend", "Trend")`. Items: `needs.region(this) { table { tbody { needs.items(this) { item ->
  tr { item(item); td { item.rank(this) }; td { +item.row.string("title").orEmpty() } } } } } }`; mark every item element with `item(item)`.
It works in memory on the whole bounded set: query it once, at most 1,000 rows, and a truncated result fails closed.
Beyond that, page in SQL with `ViewState.offset` (`LIMIT ? OFFSET ?`) and link to the next offset.

Dashboards with actions. Until a helper exists, keep the reader's filters across an action by adding them as
hidden fields in the `ctx.form` and rebuilding them into `ActionResult.Plan(redirect = Navigation(page, parameters))`
in `handleAction`; parameter names starting with `_ipek_` are reserved. A `successMessage` is shown as a banner on
the page the redirect lands on. Every Project DB write is confirmed on an app-owned page; do not build your own
confirmation. Capabilities (`datastoreWrite`, `runsWorkflows`, `networkHosts`) are declared by you and granted only
by the user, per computer, in the dashboard's Settings page; grants start off and reset when the declared
capabilities change. Read `capabilityGrants` in the build result and tell the user exactly what to tick, or the
first action is refused. Plan prose belongs in the Project document, not in a dashboard page.

Charts should choose their own readable label density. Do not print one text label per point for a dense series.
Use sparse axis ticks, SVG titles/accessible summaries, or a table/detail page when exact values matter. Scripted
tooltips can use javascript() in the restricted interactive runtime. Safe inline SVG is preferred for lines/areas; CSS grid/flex is
suitable for small bar series.

Read-only source links inside Ipek use `with(ctx) { evidenceLink(url, label) }`. Declare every allowed HTTPS
destination hostname in the dashboard's top-level `evidenceLinkHosts`; the host brokers these links through the
system browser. Static publication links additionally require the same hosts in `publication.externalLinkHosts`.

Read-only publication (optional). A dashboard may declare `publication` in its declaration: `entryPage`, optional
`staticPages`, `externalLinkHosts`, `includeOperationalData` (default false), `datasets` (default none). The
snapshot never runs actions: each `ctx.form` renders there as a disabled block ("Runs in the Ipek app"), so a
dashboard with actions and their capabilities can still be published. Author exactly ONE render path: never
inspect a render target, copy a dashboard into a static version, or hand-write local/published layout branches.
Everything that differs between the app and a static site goes through typed SDK helpers:
- Lists: `ctx.collection` as in "Lists, filters and paging" above. In Ipek the SDK applies the view state in Kotlin;
  on the published site the trusted runtime applies the same state in the browser. Sorting, filtering, and paging
  for such lists happen in the collection, not in per-request SQL.
- Fixed windows (all/90d/30d) are `CollectionVariant.single("window", "all", listOf("all", "90d", "30d"))` plus
  `CollectionVariantMetric.number("mentions", window, mapOf("all" to CollectionField.number("mentions_all"), ...))` over
  precomputed columns, `CollectionSort.metric("mentions", mentions)`, `needs.variantSelect(this, "window", options, "Window")`,
  `CollectionMembership.metricPositive(mentions)`, and `item.metric(this, mentions) { value -> ... }`. Never compute windows at render time.
- `ViewState.search` (`q`) is the only free text; `sort`, `dir`, `offset` are reserved; filter and variant keys are the remaining query keys.
- Detail pages: override `publicationRoutes(ctx)` to return one `PublicationRoute("needs/<id>", DashboardRouteState("need", mapOf("id" to listOf(id))))`
  per stable id (lowercase slug paths) and link with `ctx.link("need", mapOf("id" to id))`.
- Source evidence: `evidenceLink("https://<declared host>/...", "Open ticket")`; an `externalLink()` action shows disabled in the snapshot.
- Return `ctx.dataAsOf(<committed source-data watermark>)`; unknown freshness blocks publication.
- AI-readable data (SDK 1.4): signed-in viewers can connect their own AI to the published dashboard. List ids in
  `publication.datasets` and override `publicationData(ctx)` to return exactly those datasets from the same snapshot
  (at most 20 datasets, 10,000 rows and 64 columns each; a cut query fails): `PublicationDataset(id = "leads",
  title = "Leads", description = "One row per lead", idColumn = "author_id", columns = listOf(
  PublicationColumn("author_id", PublicationColumnType.TEXT, "X author id"), PublicationColumn("followers",
  PublicationColumnType.INTEGER, "Followers"), PublicationColumn("bio", PublicationColumnType.TEXT, "Profile bio",
  thirdPartyText = true)), rows = ctx.queryNamed("LEADS", "SELECT author_id, json_extract(source_json, '$.followers')
  AS followers, ... FROM leads").records(), route = { r -> DashboardRouteState("lead", mapOf("id" to listOf(r["author_id"].toString()))) })`.
  Rows may also be computed maps. Ids above 2^53 (X ids) are TEXT; mark outsider-written text `thirdPartyText`;
  describe every column. Datasets can expose fields no page shows, so publish only what may be shared.
For javascript() dashboards, render the complete bounded set and implement local filtering/sorting with labeled
controls instead of the collection's GET controls; do not combine the two in an interactive publication.
Dashboards without JavaScript, including every dashboard with actions, use the collection. Both hosts use the same authored render and script.
Prepare with `prepare_dashboard_publication(expectedArtifactHash, confirmPrepare=true)` after activation;
inspect its metadata with `inspect_dashboard_publication`. Preview the candidate in the app. Preparation
never uploads and is not permission to publish. Direct GitHub/Cloudflare publishing is retired; never ask
for provider tokens. Hosted publishing requires a separate disabled-by-default Agent permission, prior human
sign-in, a server-returned destination, exact destination generation/policy/audience/candidate metadata, and
explicit confirmation. Use `list_hosted_dashboard_destinations`, `publish_dashboard_to_ipek`,
`list_hosted_dashboard_releases`, `rollback_hosted_dashboard`, and `unpublish_hosted_dashboard` in that order
as applicable. Never guess IDs/domains, weaken the audience, or treat preparation as upload permission.
Hosted tools and `inspect_dashboard_publication` return metadata only (never HTML, customer values, or
credentials). An unconfigured service fails closed. The legacy `publish_static_dashboard` tool is not
customer-facing publishing."""

// Returns the primitive content at [key], optionally trimmed, or null when missing or empty.
private fun JsonObject.text(
    key: String,
    trim: Boolean = true,
): String? =
    this[key]?.jsonPrimitive
        ?.contentOrNull
        ?.let { if (trim) it.trim() else it }
        ?.takeIf { it.isNotEmpty() }

// bool, int and long are the package's JsonObject readers (IpekMcpProjectDatastoreService.kt).

// Trimmed, non-empty primitive contents of the array at [key]; a missing or non-array value yields an empty list.
private fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray).orEmpty().mapNotNull {
        // jsonPrimitive throws IllegalArgumentException for a nested object or array, which is
        // reported as invalid_dashboard_request. JSON nulls and entries empty after trimming are
        // dropped, and numbers or booleans are kept as their literal text.
        it.jsonPrimitive.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
    }

/**
 * The id is trimmed by the extension reader, so an absent, empty or whitespace-only value all mean
 * project-dashboard.
 */
private fun JsonObject.dashboardId(): String =
    text("dashboardId") ?: "project-dashboard"

// The same readers in the (arguments, key) form most tools call them in. Text keeps its content
// as sent (a source file is never trimmed); allowBlank = false refuses an all-space value.
@JvmName("textOf")
private fun text(arguments: JsonObject, key: String, allowBlank: Boolean = true): String? =
    arguments.text(key, trim = false)?.takeIf { allowBlank || it.isNotBlank() }

/**
 * The wrappers below let handlers call the readers as bool(arguments, key) as well as
 * arguments.bool(key). Both forms return the same value.
 */
@JvmName("boolOf")
private fun bool(arguments: JsonObject, key: String): Boolean? = arguments.bool(key)

@JvmName("intOf")
private fun int(arguments: JsonObject, key: String): Int? = arguments.int(key)

@JvmName("longOf")
private fun long(arguments: JsonObject, key: String): Long? = arguments.long(key)

@JvmName("stringsOf")
private fun strings(arguments: JsonObject, key: String): List<String> = arguments.strings(key)

@JvmName("dashboardIdOf")
private fun dashboardId(arguments: JsonObject): String = arguments.dashboardId()
