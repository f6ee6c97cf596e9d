package com.quameren.desktop.mcp

import com.quameren.desktop.dashboard.DashboardGuides
import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Builds the MCP tool catalogue for project dashboards and their hosted publication. The opt-in
 * covers the whole class, so experimental kotlinx.serialization APIs can be used anywhere in it
 * without marking each call.
 */
@OptIn(ExperimentalSerializationApi::class)
class IpekMcpDashboardService(
    private val dashboard: ProjectDashboardDaemonClient,
    private val workerSources: WorkerSourceControlPlaneDaemonClient,
    private val payloadBudget: IpekMcpPayloadBudget = IpekMcpPayloadBudget(),
) {
    // Dashboard tool definitions advertised to MCP clients, in listing order.
    fun listTools(): List<IpekMcpToolDefinition> = listOf(
        tool(
            name = "list_dashboards",
            title = "List Dashboards",
            description = "List the project's dashboard tabs, their stable ids, and authored/active status. " +
                "The first is usually Acme's built-in Run health dashboard (dashboardId run-health, builtIn=true): it can't be edited. " +
                "A project can have up to five dashboards of its own.",
            input = schema(),
        ),
        tool(
            name = "create_dashboard",
            title = "Create Dashboard",
            description = "Create a named dashboard tab and return its stable dashboardId. " +
                "Use it for every new dashboard instead of rewriting one the user already has. Source is authored separately.",
            input = schema(
                required = listOf("title", "confirmCreate"),
                properties = mapOf(
                    "title" to string("Human-facing dashboard title, 1 to 60 characters."),
                    "confirmCreate" to boolean("Must be true because this creates durable project metadata."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "rename_dashboard",
            title = "Rename Dashboard",
            description = "Rename an existing dashboard without changing its source, build, or permissions.",
            input = schema(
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
            input = schema(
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
            input = schema(
                required = listOf("confirmCreate"),
                properties = dashboardProperties(
                    "content" to string("Optional complete Dashboard.kt. Omit for Acme's starter."),
                    "confirmCreate" to boolean("Must be true because this creates durable project source."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "write_dashboard_source",
            title = "Write Dashboard Source",
            description = "Replace Dashboard.kt atomically. Use the contentHash from a fresh get_dashboard_source read.",
            input = schema(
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
            input = schema(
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
            input = schema(properties = dashboardProperties()),
        ),
        tool(
            name = "set_dashboard_declaration",
            title = "Set Dashboard Declaration",
            description = "Replace pages, entry class, capabilities, parameters, and exact allowlisted dependencies before code is loaded.",
            input = declarationSchema(),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "set_dashboard_dependencies",
            title = "Set Dashboard Dependencies",
            description = "Set exact computation-only dependency coordinates. Presentation, browser, and unapproved modules are refused.",
            input = schema(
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
            input = schema(
                required = listOf("confirmBuild"),
                properties = dashboardProperties(
                    "confirmBuild" to boolean("Must be true to run the local build."),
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
            input = schema(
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
                        // Built by hand rather than with the schema helpers, because parameter
                        // names are free-form and each value may be one string or a list. An
                        // object with no listed properties accepts any name, and
                        // additionalProperties then constrains every value.
                        put("type", "object")
                        // The limits of 100 names, 80-character names and 2000-character values
                        // exist only in this description. The schema carries no maxProperties or
                        // maxLength, so changing the limits means updating this text as well as
                        // whatever code checks them.
                        put(
                            "description",
                            "Optional URL parameters of the page state, e.g. {\"id\": \"42\"} or {\"stage\": [\"ready\", \"new\"]} " +
                                "(lists for data dashboards). At most 100 names, names <=80 and values <=2000 characters.",
                        )
                        // Every parameter value is checked against this one schema, whatever its
                        // name.
                        put(
                            "additionalProperties",
                            buildJsonObject {
                                // anyOf accepts either branch. {"id": "42"} matches the plain
                                // string, and {"stage": ["ready", "new"]} matches the array of
                                // strings. Numbers, booleans, objects and nested lists match
                                // neither. The description says lists are for data dashboards, but
                                // the schema allows them for page dashboards as well.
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
            input = schema(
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
            input = schema(
                required = listOf("expectedArtifactHash", "confirmActivate"),
                properties = dashboardProperties(
                    "expectedArtifactHash" to string("Candidate artifactHash from build_dashboard_candidate or get_dashboard_declaration."),
                    "confirmActivate" to boolean("Must be true to activate the candidate."),
                ),
            ),
            readOnly = false,
            openWorld = false,
        ),
        tool(
            name = "get_dashboard_build_status",
            title = "Get Dashboard Build Status",
            description = "Read active/pending build state and a bounded compiler log tail.",
            input = schema(
                properties = dashboardProperties(
                    "logTailChars" to integer("Compiler log tail characters; default 12000, maximum 40000."),
                ),
            ),
        ),
        tool(
            name = "inspect_dashboard_publication",
            title = "Inspect Dashboard Publication",
            description = "Read publication readiness and bounded candidate metadata. Never returns customer HTML, preview credentials, or hosting tokens. A prepared snapshot is local, not published.",
            input = schema(properties = dashboardProperties()),
        ),
        tool(
            name = "prepare_dashboard_publication",
            title = "Prepare Dashboard Publication",
            description = "Prepare a validated local snapshot of the exact activated dashboard through the same service as the UI. " +
                "A data dashboard publishes every dataset data() returns plus its view, and every page is run against exactly those " +
                "datasets first; a failing page refuses preparation. Does not upload, " +
                "publish, run workflows, or change domain data. Returns candidate metadata and validation failures, never bundle contents or credentials.",
            input = schema(
                required = listOf("expectedArtifactHash", "confirmPrepare"),
                properties = dashboardProperties(
                    "expectedArtifactHash" to string("Reviewed active artifact hash from get_dashboard_declaration."),
                    "confirmPrepare" to boolean("Must be true to prepare a local snapshot containing sanitized customer data."),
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
            input = schema(),
        ),
        tool(
            name = "publish_dashboard_to_ipek",
            title = "Publish Dashboard to Acme",
            description = "Upload, server-validate, and publish one exact prepared snapshot to one exact Acme-hosted " +
                "employee audience. Requires values copied from current inspection/list results and never exposes the publisher credential.",
            input = schema(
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
                    "confirmStale" to boolean("Must be true only when the prepared snapshot is marked stale."),
                    "confirmPublish" to boolean("Must be true after reviewing the exact snapshot, destination, URL, and employee audience."),
                ),
            ),
            readOnly = false,
            openWorld = true,
        ),
        tool(
            name = "list_hosted_dashboard_releases",
            title = "List Hosted Dashboard Releases",
            description = "List bounded metadata for validated releases at one assigned destination. Never returns files, HTML, data rows, or credentials.",
            input = schema(
                required = listOf("destinationId"),
                properties = mapOf("destinationId" to string("Server-issued destinationId from list_hosted_dashboard_destinations.")),
            ),
        ),
        tool(
            name = "rollback_hosted_dashboard",
            title = "Rollback Hosted Dashboard",
            description = "Atomically point one hosted dashboard at an exact earlier validated release after rechecking the current audience policy and generation.",
            input = schema(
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
                    "confirmRollback" to boolean("Must be true after reviewing the target release and audience."),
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
            input = schema(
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
                    "confirmUnpublish" to boolean("Must be true after reviewing the exact destination and audience."),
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
            input = schema(
                properties = mapOf(
                    "section" to buildJsonObject {
                        // Built by hand so the property can carry an enum.
                        put("type", "string")
                        // When symbol is given it overrides section, as that property's
                        // description states. The default named here is only described, not
                        // applied by the schema.
                        put("description", "Reference section; default guide.")
                        // The enum is rebuilt from DashboardGuides.sectionNames on each listTools
                        // call. Adding or renaming a guide section there therefore changes what
                        // clients may send without editing this schema, and the section names
                        // quoted in the tool description above must be kept in step by hand.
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
            input = schema(
                required = listOf("expectedCurrentRevision", "confirmDelete"),
                properties = dashboardProperties(
                    "expectedCurrentRevision" to string("Fresh sourceRevision from get_dashboard_source."),
                    "confirmDelete" to boolean("Must be true to delete the dashboard."),
                ),
            ),
            readOnly = false,
            destructive = true,
            openWorld = false,
        ),
    )
}
