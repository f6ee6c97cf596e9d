package com.quameren.desktop.mcp

import com.quameren.desktop.dashboard.DashboardDocs
import com.quameren.desktop.dashboard.DashboardScriptContract
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * As a const, this may only be built from literals, and the concatenation is folded at compile
 * time. Text taken from another object, as the two guides below do, would stop it compiling.
 */
private const val DashboardAgentDependencyGuide: String =
    "V1 accepts exact allowlisted computation dependencies only. Prefer the SDK, " +
        "kotlinx.html, Kotlin/JDK math and Project DB; chart/browser/presentation " +
        "dependencies are rejected. kotlinx-serialization-json is parent-shared and " +
        "must use Ipek's 1.7.3 host version."

/**
 * This cannot be const because it splices in DashboardDocs.guideText. The value is built once,
 * when this file's top-level properties are first initialized. The raw block starts with a blank
 * line, which separates it from the spliced guide. It is kept verbatim with no trimming, so its
 * lines must stay unindented. A "$" followed by an identifier or "{" would be treated as a
 * template.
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
 * The parts are joined in this order: the header, the shape rules,
 * DashboardScriptContract.javascriptContract, a single "\n", then the raw block. The raw block
 * starts with its own line break, so a blank line separates it from the contract text. The "\n"
 * escapes inside the quoted parts are real line breaks in the result, even where they fall
 * mid-sentence. The raw block is not trimmed, so its lines stay at column zero to keep indentation
 * out of the text. Inside it, '$.followers' stays literal only because "$" is followed by "."; any
 * "$name" or "${" added here would be interpolated. The five-dashboard limit and the
 * hosted-publishing paragraphs also appear in DashboardAgentStyleGuide, so editing the wording in
 * one place leaves the other unchanged.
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
        DashboardScriptContract.javascriptContract +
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

/**
 * Returns null when the key is absent or JSON null, or when the content is not a boolean literal.
 * An object or array value makes jsonPrimitive throw. Because the check reads the content, a
 * quoted "true" is also accepted.
 */
private fun JsonObject.bool(key: String): Boolean? =
    this[key]?.jsonPrimitive?.booleanOrNull

/**
 * Returns null when the key is absent or JSON null, or when the content is not a whole number
 * within Int range. For example, 3000000000 and 1.5 both give null. An object or array value
 * throws. A quoted "42" gives 42, because parsing reads the content.
 */
private fun JsonObject.int(key: String): Int? =
    this[key]?.jsonPrimitive?.intOrNull

/**
 * This follows the same rules as int but allows the full Long range, so 3000000000 gives
 * 3000000000L. Fractions and values beyond Long still give null, and an object or array value
 * throws.
 */
private fun JsonObject.long(key: String): Long? =
    this[key]?.jsonPrimitive?.longOrNull

// Trimmed, non-empty primitive contents of the array at [key]; a missing or non-array value yields an empty list.
private fun JsonObject.strings(key: String): List<String> =
    (this[key] as? JsonArray).orEmpty().mapNotNull {
        // An element that is an object or array makes jsonPrimitive throw, so the whole call fails
        // instead of skipping it. JSON null, empty and all-space entries are dropped, while order
        // and duplicates are kept. For example, ["a", null, "  ", " b ", "a"] becomes ["a", "b",
        // "a"].
        it.jsonPrimitive.contentOrNull?.trim()?.takeIf(String::isNotEmpty)
    }

/**
 * A missing, null, empty or all-space dashboardId falls back to the fixed id "project-dashboard",
 * because text trims before its emptiness check, so such a call targets that dashboard and does
 * not fail. For example, {"dashboardId": "  "} gives "project-dashboard". A numeric value is read
 * through its content, so 7 gives "7", and an object or array value throws.
 */
private fun JsonObject.dashboardId(): String =
    text("dashboardId") ?: "project-dashboard"
