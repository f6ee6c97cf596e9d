/*
 * Renders a health dashboard over recorded workflow runs and turns a click on a run into a request
 * for the host to open it. Rendering runs a fixed set of named queries against the run, worker,
 * automation and projection-metadata tables, then builds the HTML from their rows. Several queries
 * share SQL fragments from the companion object: a problem condition, a quiet-run condition, and a
 * subquery for workers that usually have items. Run links are small forms posting the open-run
 * action, which handleAction reads back and either rejects or answers with a one-step plan. Paging
 * and sorting of the all-runs table travel as link parameters through ViewState.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.ActionContext
import com.quameren.dashboard.sdk.ActionRequest
import com.quameren.dashboard.sdk.ActionResult
import com.quameren.dashboard.sdk.ActionStep
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.FreshnessStatus
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.dashboard.sdk.Row
import com.quameren.dashboard.sdk.ViewState
import java.time.Duration
import java.time.Instant
import kotlinx.html.FlowContent
import kotlinx.html.TBODY
import kotlinx.html.TR
import kotlinx.html.a
import kotlinx.html.caption
import kotlinx.html.div
import kotlinx.html.footer
import kotlinx.html.h1
import kotlinx.html.h2
import kotlinx.html.hiddenInput
import kotlinx.html.main
import kotlinx.html.p
import kotlinx.html.section
import kotlinx.html.span
import kotlinx.html.submitInput
import kotlinx.html.table
import kotlinx.html.tbody
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.thead
import kotlinx.html.tr

/** The Run health dashboard. It reports workflow health and asks the host to open detailed run views. */
class RunHealthView : DashboardView() {
    /**
     * Only the open-run action is handled; every other action id gets NotSupported. The two fields
     * are the hidden inputs written by runLink.
     */
    override fun handleAction(context: ActionContext, request: ActionRequest): ActionResult = when (request.id) {
        OPEN_RUN_ACTION -> {
            val workflowId = request.first("workflow_id")
            val runId = request.first("run_id")
            // A null or blank id is rejected here, even though runLink only skips null ids, so an
            // empty id string still reaches this check.
            if (workflowId.isNullOrBlank() || runId.isNullOrBlank()) {
                ActionResult.Rejected("The selected run is missing its workflow or run identity.")
            } else {
                ActionResult.Plan(listOf(ActionStep.OpenRun(workflowId, runId)))
            }
        }
        else -> ActionResult.NotSupported
    }

    override fun FlowContent.render(context: RenderContext, state: ViewState): RenderMetadata {
        // All time bounds are epoch milliseconds taken from one render instant, so every query and
        // relative time on the page agrees on "now".
        val renderedAt = context.renderedAt.toEpochMilli()
        val recentSince = renderedAt - recentWindow.toMillis()
        // The 30-day window only decides which workers count as usually having items; the lists
        // themselves still cover the 7-day window.
        val qualitySince = renderedAt - qualityContextWindow.toMillis()
        val quietCondition = quietRunCondition(qualitySince)
        // One row of totals for the recent window. Problem and quiet counts use the same
        // conditions as the listed runs, so truncationNote can compare these totals with the 15
        // listed rows.
        val summary = context.queryNamed(
            "RUN_SUMMARY",
            """SELECT count(*) AS runs,
                      coalesce(sum(CASE WHEN r.status = 'SUCCEEDED' THEN 1 ELSE 0 END), 0) AS succeeded,
                      coalesce(sum(CASE WHEN $problemCondition THEN 1 ELSE 0 END), 0) AS problems,
                      coalesce(sum(CASE WHEN $quietCondition THEN 1 ELSE 0 END), 0) AS quiet
               FROM _ipek_runs r
               WHERE r.started_at >= ?""".trimIndent(),
            recentSince,
        ).rows.single()
        // Recent runs matching the problem condition, newest first, at most 15 rows from the LIMIT
        // in recentRunsSql.
        val problemRuns = context.queryNamed(
            "PROBLEM_RUNS",
            recentRunsSql(problemCondition),
            recentSince,
        ).rows
        // Quiet runs use a condition that excludes problem runs, so a run appears in at most one
        // of the two lists.
        val quietRuns = context.queryNamed(
            "QUIET_RUNS",
            recentRunsSql(quietCondition),
            recentSince,
        ).rows
        // Fetches only the flagged workers of the runs already listed above. recentSince is bound
        // twice because each embedded recentRunsSql has its own placeholder. Rows are capped at
        // 600 and grouped by workflow and run id for lookup in runTable.
        val flaggedSteps = context.queryNamed(
            "FLAGGED_STEPS",
            """SELECT w.workflow_id, w.run_id, w.worker_name, w.status, w.items_in, w.warnings
               FROM _ipek_run_workers w
               JOIN (SELECT * FROM (${recentRunsSql(problemCondition)})
                     UNION ALL
                     SELECT * FROM (${recentRunsSql(quietCondition)})) listed
                 ON listed.workflow_id = w.workflow_id AND listed.run_id = w.run_id
               WHERE ${flaggedWorkerCondition(qualitySince)}
               ORDER BY w.workflow_id, w.run_id, w.worker_name
               LIMIT 600""".trimIndent(),
            recentSince,
            recentSince,
        ).rows.groupBy { RunKey(it.string("workflow_id"), it.string("run_id")) }

        // Per workflow, the name, last run id and last status come from its newest run, with
        // run_id breaking ties on equal start times. The two placeholders restrict the recent
        // counts to the 7-day window while the max columns look at all history. Only the 50 most
        // recently started workflows are returned.
        val workflowHealth = context.queryNamed(
            "WORKFLOW_HEALTH",
            """SELECT r.workflow_id,
                      (SELECT x.workflow_name FROM _ipek_runs x WHERE x.workflow_id = r.workflow_id
                        ORDER BY x.started_at DESC, x.run_id DESC LIMIT 1) AS workflow_name,
                      (SELECT x.run_id FROM _ipek_runs x WHERE x.workflow_id = r.workflow_id
                        ORDER BY x.started_at DESC, x.run_id DESC LIMIT 1) AS last_run_id,
                      (SELECT x.status FROM _ipek_runs x WHERE x.workflow_id = r.workflow_id
                        ORDER BY x.started_at DESC, x.run_id DESC LIMIT 1) AS last_status,
                      max(r.started_at) AS last_started_at,
                      max(CASE WHEN r.status = 'SUCCEEDED' THEN r.started_at END) AS last_success_at,
                      coalesce(sum(CASE WHEN r.started_at >= ? THEN 1 ELSE 0 END), 0) AS recent_runs,
                      coalesce(sum(CASE WHEN r.started_at >= ? AND r.status = 'SUCCEEDED' THEN 1 ELSE 0 END), 0) AS recent_succeeded
               FROM _ipek_runs r
               GROUP BY r.workflow_id
               ORDER BY last_started_at DESC, r.workflow_id
               LIMIT 50""".trimIndent(),
            recentSince,
            recentSince,
        )
        // Enabled automations sort first; within each group, rows with a next fire time come
        // before those without, soonest first, then by name.
        val automations = context.queryNamed(
            "AUTOMATIONS",
            """SELECT schedule_name, workflow_name, enabled, next_fire_at, last_fire_at, last_status, rule_summary
               FROM _ipek_automations
               ORDER BY enabled DESC, next_fire_at IS NULL, next_fire_at ASC, schedule_name
               LIMIT 50""".trimIndent(),
        )

        // Whitelist of sort keys to SQL expressions handed to context.orderBy; "started" is the
        // fallback key.
        val sortable = mapOf(
            "started" to "started_at",
            "workflow" to "workflow_name COLLATE NOCASE",
            "status" to "status",
            "duration" to "duration_ms",
        )
        // With no chosen sort, the order is newest first; a chosen sort uses the requested
        // direction. The workflow_id and run_id tie-break keeps pages stable. LIMIT 41 is
        // PAGE_SIZE plus one: the extra row only tells the pager an older page exists and is never
        // rendered.
        val page = context.queryNamed(
            "PREVIOUS_RUNS",
            """SELECT workflow_id, workflow_name, run_id, status, source, started_at, duration_ms
               FROM _ipek_runs
               ORDER BY ${context.orderBy(state.sort, sortable, "started")} ${if (state.sort == null) "DESC" else context.orderDirection(state.direction)}, workflow_id, run_id
               LIMIT 41 OFFSET ?""".trimIndent(),
            state.offset,
        )
        // Reconciliation time is stored as epoch milliseconds in a string; a missing row or an
        // unparsable value leaves it null.
        val reconciledAt = context.queryNamed(
            "PROJECTION_FRESHNESS",
            "SELECT value FROM _ipek_dashboard_projection_meta WHERE key = 'reconciled_at'",
        ).rows.singleOrNull()?.string("value")?.toLongOrNull()?.let(Instant::ofEpochMilli)

        val runs = summary.long("runs") ?: 0L
        val problems = summary.long("problems") ?: 0L
        val quiet = summary.long("quiet") ?: 0L
        // Only the fetched automation rows are considered, at most 50.
        val activeAutomations = automations.rows.filter { (it.long("enabled") ?: 0L) == 1L }
        // Next fire times already in the past are ignored, so an overdue automation does not show
        // as the next run. For example, with times 5 minutes ago and in 2 hours, the stat shows
        // the one in 2 hours.
        val nextScheduledAt = activeAutomations.mapNotNull { it.long("next_fire_at") }
            .filter { it >= renderedAt }
            .minOrNull()

        main(classes = "page") {
            div(classes = "head") {
                div {
                    div(classes = "eyebrow") { +"Built-in dashboard" }
                    h1(classes = "title") { +"Run health" }
                    p(classes = "subtitle") {
                        +"What failed or looks wrong across this project's workflows, and what runs next."
                    }
                }
                span(classes = "pill accent") { +"Ipek" }
            }
            // The banner is red when any recent run needs attention, green when there were runs
            // and none did, and absent when nothing ran in the window.
            if (problems > 0) {
                div(classes = "banner alert") {
                    +"${problems.count("run")} in the last $RECENT_WINDOW_DAYS days failed or finished with problems. "
                    +"Open a run to see which step and why."
                }
            } else if (runs > 0) {
                div(classes = "banner ok") {
                    +"No failed or partial runs in the last $RECENT_WINDOW_DAYS days."
                }
            }
            section(classes = "section grid") {
                stat(
                    this,
                    "Runs, last $RECENT_WINDOW_DAYS days",
                    runs.toString(),
                    null,
                )
                // The percentage is only computed with at least one run, which avoids dividing by
                // zero; for example 18 of 24 passes 0.75 to pct.
                stat(
                    this,
                    "Succeeded",
                    (summary.long("succeeded") ?: 0L).toString(),
                    if (runs > 0) context.pct((summary.long("succeeded") ?: 0L).toDouble() / runs, 0) else null,
                )
                // Quiet runs are mentioned only as a note and do not change the tone, which is
                // negative with problems, positive with clean runs, and neutral when nothing ran.
                stat(
                    this,
                    "Need attention",
                    problems.toString(),
                    if (quiet > 0) "plus ${quiet.count("quiet run")}" else null,
                    if (problems > 0) "neg" else if (runs > 0) "pos" else null,
                )
                val nextTime = nextScheduledAt?.let { context.instant(Instant.ofEpochMilli(it)) } ?: "None"
                stat(
                    this,
                    "Next scheduled run",
                    nextTime,
                    if (activeAutomations.isEmpty()) "No active Automation" else null,
                )
            }

            section(classes = "section") {
                h2 { +"Needs attention" }
                p(classes = "dim") {
                    +"Runs from the last $RECENT_WINDOW_DAYS days that failed, stopped, or finished with failed items or warnings. A step "
                    +"that finishes normally with wrong or missing data still looks successful here. What counts as "
                    +"wrong depends on the workflow: tell your AI, and it makes the workers report it."
                }
                // The summary's problem count and the listed rows share one condition, so an empty
                // list here agrees with a zero problem count.
                if (problemRuns.isEmpty()) {
                    div(classes = "empty") {
                        +"Nothing needs attention in the last $RECENT_WINDOW_DAYS days."
                    }
                } else {
                    runTable(this, context, renderedAt, problemRuns, flaggedSteps, "Runs that need attention")
                    // The total comes from the summary query and the shown count is 15, matching
                    // the LIMIT in recentRunsSql.
                    truncationNote(this, problems, PROBLEM_LIMIT)
                }
            }

            // The whole section is left out when there are no quiet runs, unlike the attention
            // section, which shows an empty message.
            if (quietRuns.isNotEmpty()) {
                section(classes = "section") {
                    h2 { +"Quiet runs" }
                    p(classes = "dim") {
                        +"Runs that succeeded, but a step that usually has items got none. That is fine when there was "
                        +"no new data, and worth a look when there should have been. Steps that are often empty, such as "
                        +"a feed with nothing new most hours, are not listed."
                    }
                    runTable(this, context, renderedAt, quietRuns, flaggedSteps, "Quiet runs")
                    truncationNote(this, quiet, PROBLEM_LIMIT)
                }
            }

            section(classes = "section split") {
                // The panel and form helpers used below are members of RenderContext, so they need
                // it as a receiver.
                with(context) {
                    panel("workflows") {
                        table {
                            caption { +"Active workflows, with the outcome of their last runs" }
                            thead {
                                tr {
                                    th { +"Workflow" }
                                    th { +"Last run" }
                                    th { +"Last success" }
                                    th(classes = "num") { +"Runs, last $RECENT_WINDOW_DAYS days" }
                                }
                            }
                            tbody {
                                workflowHealth.rows.forEach { workflowRow(this, it, context, renderedAt) }
                            }
                        }
                    }

                    panel("automations") {
                        if (automations.rows.isEmpty()) {
                            div(classes = "empty") { +"This project has no Automations." }
                        } else {
                            div(classes = "stack") {
                                automations.rows.forEach { automationCard(this, it, context, renderedAt) }
                            }
                        }
                    }
                }
            }

            section(classes = "section") {
                h2 { +"All runs" }
                // An empty page past the first means the offset went beyond the last run, so the
                // message differs from an empty history.
                if (page.isEmpty) {
                    div(classes = "empty") {
                        +if (state.offset == 0) "No workflow runs have been recorded yet."
                        else "No more runs."
                    }
                } else {
                    div(classes = "tablewrap") {
                        table(classes = "table") {
                            caption { +"Previous workflow runs" }
                            thead(classes = "sticky") {
                                tr {
                                    sortableHeader(this, context, "Workflow", "workflow", state)
                                    th { +"Run" }
                                    sortableHeader(this, context, "Status", "status", state)
                                    th { +"Source" }
                                    sortableHeader(this, context, "Started", "started", state)
                                    sortableHeader(this, context, "Duration", "duration", state, numeric = true)
                                }
                            }
                            tbody {
                                // take drops the 41st row fetched only for the hasMore check.
                                page.rows.take(PAGE_SIZE).forEach { runRow(this, it, context) }
                            }
                        }
                    }
                    pager(this, context, state, hasMore = page.rowCount > PAGE_SIZE)
                }
            }

            footer(classes = "foot") {
                span { +"Run folders and Automation Center remain the source of truth." }
                span(classes = "dim") { +"Refresh to reconcile again." }
            }
        }
        // Freshness is marked FRESH only when a reconciliation time was found; otherwise no status
        // is passed.
        return context.dataAsOf(reconciledAt, if (reconciledAt != null) FreshnessStatus.FRESH else null)
    }

    /**
     * Draws one summary tile; a tone adds a second CSS class to the value, such as "num neg".
     */
    private fun stat(
        content: FlowContent,
        label: String,
        value: String,
        note: String?,
        tone: String? = null,
    ) = content.div(classes = "stat") {
        div(classes = "eyebrow") { +label }
        h2(classes = listOfNotNull("num", tone).joinToString(" ")) { +value }
        note?.let { p(classes = "dim") { +it } }
    }

    /**
     * For example, 22 problem runs with 15 shown prints "Showing the latest 15 of 22"; with 15 or
     * fewer nothing is printed.
     */
    private fun truncationNote(content: FlowContent, total: Long, shown: Int) {
        if (total > shown) {
            content.p(classes = "dim") {
                +"Showing the latest $shown of $total. All runs are listed below."
            }
        }
    }

    // A table of runs, each explained by its flagged steps or, lacking those, by its status.
    private fun runTable(
        content: FlowContent,
        context: RenderContext,
        now: Long,
        rows: List<Row>,
        flaggedSteps: Map<RunKey, List<Row>>,
        title: String,
    ) {
        content.div(classes = "tablewrap") {
            table(classes = "table") {
                caption { +title }
                thead {
                    tr {
                        th { +"Workflow" }
                        th { +"Run" }
                        th { +"Status" }
                        th { +"What happened" }
                        th(classes = "num") { +"When" }
                    }
                }
                // Each run's explanation comes from its flagged worker rows; when none were
                // fetched, the run status explains it instead.
                tbody {
                    rows.forEach { run ->
                        val status = run.string("status") ?: "UNKNOWN"
                        // The key is built from the same two columns as the groupBy in render, so
                        // nulls match nulls. distinct merges steps that produce the same sentence.
                        val issues = flaggedSteps[RunKey(run.string("workflow_id"), run.string("run_id"))]
                            .orEmpty()
                            .mapNotNull(::describeWorkerIssue)
                            .distinct()
                        tr {
                            td { +(run.string("workflow_name") ?: "Workflow") }
                            td(classes = "mono") {
                                runLink(this, context, run.string("workflow_id"), run.string("run_id"))
                            }
                            td { span(classes = "pill ${statusTone(status)}") { +statusLabel(status) } }
                            td {
                                if (issues.isEmpty()) {
                                    +statusExplanation(status)
                                } else {
                                    div(classes = "stack") {
                                        issues.take(MAX_WORKER_EXPLANATIONS).forEach { line ->
                                            span { +line }
                                        }
                                    }
                                    // For example, 6 distinct issues show 4 lines followed by "and
                                    // 2 more".
                                    if (issues.size > MAX_WORKER_EXPLANATIONS) {
                                        val hidden = issues.size - MAX_WORKER_EXPLANATIONS
                                        span(classes = "dim") { +"and $hidden more" }
                                    }
                                }
                            }
                            td(classes = "num") { +relativeTime(now, run.long("started_at")) }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a row inside the receiving tbody from one WORKFLOW_HEALTH row.
     */
    internal fun workflowRow(
        tr: TBODY,
        row: Row,
        context: RenderContext,
        now: Long,
    ) = tr.tr {
        val lastStatus = row.string("last_status") ?: "UNKNOWN"
        val recentRuns = row.long("recent_runs") ?: 0L
        val recentSucceeded = row.long("recent_succeeded") ?: 0L
        td { +(row.string("workflow_name") ?: "Workflow") }
        td {
            div(classes = "row") {
                span(classes = "pill ${statusTone(lastStatus)}") { +statusLabel(lastStatus) }
                runLink(this, context, row.string("workflow_id"), row.string("last_run_id"))
            }
        }
        td {
            // last_success_at is the latest successful start across all history, so "Never" means
            // no run of this workflow has ever succeeded.
            val lastSuccess = row.long("last_success_at")
            if (lastSuccess == null) {
                span(classes = "pill crit") { +"Never" }
            } else {
                +relativeTime(now, lastSuccess)
            }
        }
        td(classes = "num") {
            if (recentRuns == 0L) {
                span(classes = "dim") { +"No runs" }
            } else {
                +"$recentSucceeded of $recentRuns succeeded"
            }
        }
    }

    /**
     * A card lists the schedule, workflow, rule and last outcome of one automation row.
     */
    internal fun automationCard(
        content: FlowContent,
        row: Row,
        context: RenderContext,
        now: Long,
    ) {
        // Any enabled value other than 1, including null, counts as paused.
        val enabled = row.long("enabled") == 1L
        val next = row.long("next_fire_at")
        val lastStatus = row.string("last_status")
        content.div(classes = "panel muted") {
            div(classes = "row") {
                span { +(row.string("schedule_name") ?: "Automation") }
                span(classes = "spacer") {}
                when {
                    !enabled -> span(classes = "pill idle") { +"Paused" }
                    // An automation is late only once its next fire time is more than the
                    // 10-minute grace period past. For example, at 12:00 a time of 11:45 is late,
                    // while 11:55 is still shown as a time. An enabled automation with no next
                    // time shows no pill.
                    next != null && next < now - gracePeriod.toMillis() -> span(classes = "pill warn") { +"Late" }
                    next != null -> span(classes = "pill run") { +context.instant(Instant.ofEpochMilli(next)) }
                }
            }
            div(classes = "dim") { +(row.string("workflow_name") ?: "Workflow") }
            div(classes = "mono") { +(row.string("rule_summary") ?: "Schedule unavailable") }
            // Repeats the lateness check from the pill, adding the enabled test that the when got
            // from its order of branches.
            if (enabled && next != null && next < now - gracePeriod.toMillis()) {
                div(classes = "dim") {
                    +"Was due ${relativeTime(now, next)} and has not started. Check that this computer was on and Ipek open."
                }
            }
            if (lastStatus != null) {
                div(classes = "row") {
                    span(classes = "dim") { +"Last run" }
                    span(classes = "pill ${statusTone(lastStatus)}") { +statusLabel(lastStatus) }
                    span(classes = "dim") { +relativeTime(now, row.long("last_fire_at")) }
                }
            }
        }
    }

    /**
     * Builds one row of the all-runs table from a PREVIOUS_RUNS row.
     */
    private fun runRow(
        tr: TBODY,
        row: Row,
        context: RenderContext,
    ) = tr.tr {
        val workflowName = row.string("workflow_name") ?: "Workflow"
        val status = row.string("status") ?: "UNKNOWN"
        td { +workflowName }
        td(classes = "mono") {
            runLink(this, context, row.string("workflow_id"), row.string("run_id"))
        }
        td { span(classes = "pill ${statusTone(status)}") { +statusLabel(status) } }
        // Unknown sources fall back to a readable form of themselves through sourceLabel; only a
        // null source shows a dash.
        td { +(row.string("source")?.let { sourceLabel(it) } ?: "\u2014") }
        td(classes = "num") { +context.instant(row.instant("started_at")) }
        td(classes = "num") { +context.duration(row.long("duration_ms")?.let(Duration::ofMillis)) }
    }

    /**
     * Each header links to its own sort key; the direction flips to descending only when this
     * column is already sorted ascending. With no sort chosen, the first click on any column sorts
     * ascending.
     */
    private fun sortableHeader(
        tr: TR,
        context: RenderContext,
        label: String,
        sortKey: String,
        state: ViewState,
        numeric: Boolean = false,
    ) = tr.th(classes = if (numeric) "num" else null) {
        val nextDirection = if (state.sort == sortKey && state.direction.name == "ASC") "desc" else "asc"
        a(href = context.link(state.page, mapOf("sort" to sortKey, "dir" to nextDirection)), classes = "link") {
            +label
        }
    }

    private fun pager(
        content: FlowContent,
        context: RenderContext,
        state: ViewState,
        hasMore: Boolean,
    ) {
        // No pager is drawn on a single-page result at offset zero.
        if (state.offset == 0 && !hasMore) return
        // The sort and direction are carried into pager links only when a sort was chosen, so the
        // default newest-first order stays implicit.
        val retained = buildMap {
            state.sort?.let { put("sort", it) }
            if (state.sort != null) put("dir", state.direction.name.lowercase())
        }
        content.div(classes = "row") {
            if (state.offset > 0) {
                // Moving back clamps at zero; for example offset 40 links Newer to 0 and Older to
                // 80.
                val previous = (state.offset - PAGE_SIZE).coerceAtLeast(0)
                a(href = context.link(state.page, retained + ("offset" to previous.toString())), classes = "pager") {
                    +"Newer"
                }
            }
            span(classes = "spacer") {}
            if (hasMore) {
                a(
                    href = context.link(state.page, retained + ("offset" to (state.offset + PAGE_SIZE).toString())),
                    classes = "pager",
                ) {
                    +"Older"
                }
            }
        }
    }

    /**
     * Writes a form posting the open-run action with both ids as hidden fields, the run id
     * doubling as the button text. A dash replaces it when either id is null.
     */
    private fun runLink(
        content: FlowContent,
        context: RenderContext,
        workflowId: String?,
        runId: String?,
    ) {
        if (workflowId == null || runId == null) {
            with(content) { +"\u2014" }
            return
        }
        with(context) {
            content.form(OPEN_RUN_ACTION, classes = "row") {
                hiddenInput(name = "workflow_id") { value = workflowId }
                hiddenInput(name = "run_id") { value = runId }
                submitInput(classes = "link") { value = runId }
            }
        }
    }

    /**
     * Nullable fields let rows with missing ids still group and match each other.
     */
    private data class RunKey(val workflowId: String?, val runId: String?)

    /**
     * Reads an epoch-millisecond column as an Instant, or null when the column is null.
     */
    private fun Row.instant(column: String): Instant? = long(column)?.let(Instant::ofEpochMilli)

    /**
     * Shared SQL fragments and text mapping used by render and the row helpers. The SQL fragments
     * assume the aliases r for runs and w for run workers in the queries that embed them.
     */
    private companion object {
        private const val RECENT_WINDOW_DAYS = 7
        private const val QUALITY_CONTEXT_WINDOW_DAYS = 30
        private const val MAX_WORKER_EXPLANATIONS = 4
        private const val PAGE_SIZE = 40
        /**
         * Matches the LIMIT 15 written into recentRunsSql; truncationNote compares totals against
         * this value.
         */
        private const val PROBLEM_LIMIT = 15
        private const val OPEN_RUN_ACTION = "open-run"
        private val recentWindow: Duration = Duration.ofDays(RECENT_WINDOW_DAYS.toLong())
        private val gracePeriod: Duration = Duration.ofMinutes(10)
        private val qualityContextWindow: Duration = Duration.ofDays(QUALITY_CONTEXT_WINDOW_DAYS.toLong())
        private val problemStatuses = listOf("FAILED", "PARTIAL_SUCCESS", "TIMED_OUT", "HUNG", "INTERRUPTED")
        /**
         * A run needs attention when its own status is in the problem list, or any of its workers
         * failed, partly succeeded or reported warnings. CANCELLED is not in the list, so a
         * cancelled run with clean workers is not flagged.
         */
        private val problemCondition = "(r.status IN (${problemStatuses.joinToString { "'$it'" }}) " +
                "OR EXISTS (SELECT 1 FROM _ipek_run_workers p WHERE p.workflow_id = r.workflow_id " +
                "AND p.run_id = r.run_id AND (p.status IN ('FAILED', 'PARTIAL_SUCCESS') OR p.warnings > 0)))"

        /**
         * Returns the recent-run list with one placeholder for the start bound, which each caller
         * binds; the filter is pasted in as SQL text.
         */
        fun recentRunsSql(problemFilter: String): String =
            "SELECT r.workflow_id, r.workflow_name, r.run_id, r.status, r.started_at " +
                "FROM _ipek_runs r " +
                "WHERE r.started_at >= ? AND $problemFilter " +
                "ORDER BY r.started_at DESC, r.workflow_id, r.run_id " +
                "LIMIT 15"

        // Workers that had items in more than half of their runs started since [since].
        fun usualItemWorkersSql(since: Long): String = "SELECT h.workflow_id, h.worker_id " +
            "FROM _ipek_run_workers h " +
            "JOIN _ipek_runs hr ON hr.workflow_id = h.workflow_id AND hr.run_id = h.run_id " +
            "WHERE h.items_in IS NOT NULL AND hr.started_at >= $since " +
            "GROUP BY h.workflow_id, h.worker_id " +
            "HAVING 2 * sum(CASE WHEN h.items_in > 0 THEN 1 ELSE 0 END) > count(*)"

        /**
         * A quiet run succeeded, is not a problem run, and has a worker with zero items that
         * usually has items. For example, a worker with items in 6 of its 10 recorded runs counts
         * as usual, since 12 exceeds 10; with 5 of 10 it does not. The since bound is written into
         * the SQL as a number, not bound as a parameter.
         */
        fun quietRunCondition(since: Long): String = "(r.status = 'SUCCEEDED' " +
            "AND NOT $problemCondition " +
            "AND EXISTS (SELECT 1 FROM _ipek_run_workers q " +
            "WHERE q.workflow_id = r.workflow_id AND q.run_id = r.run_id " +
            "AND q.items_in = 0 " +
            "AND (q.workflow_id, q.worker_id) IN (${usualItemWorkersSql(since)})))"

        /**
         * Picks the worker rows that explain a listed run: failures, partial successes, warnings,
         * or an empty step that usually has items, judged by the same 30-day rule as quiet runs.
         */
        fun flaggedWorkerCondition(since: Long): String = "(w.status IN ('FAILED', 'PARTIAL_SUCCESS') OR w.warnings > 0 OR " +
            "(w.items_in = 0 AND (w.workflow_id, w.worker_id) IN (${usualItemWorkersSql(since)})))"

        /**
         * The checks are ordered. A failed step is reported as failed whatever its counts are. A
         * step with zero items is reported as empty only when it has no warnings and did not partly
         * succeed. With 3 warnings and
         * 20 items the result is "3 of 20 items failed". A step matching no check returns null and
         * is dropped.
         */
        fun describeWorkerIssue(row: Row): String? {
            val name = row.string("worker_name") ?: "A step"
            val itemsIn = row.long("items_in")
            val warnings = row.long("warnings") ?: 0L
            // Zero items with warnings skips the empty check and the items check and lands on the
            // warnings line; null items with 2 warnings also reports "finished with warnings".
            return when {
                row.string("status") == "FAILED" -> "$name failed"
                itemsIn == 0L && warnings == 0L && row.string("status") != "PARTIAL_SUCCESS" ->
                    "$name had nothing to process, though it usually has items"
                itemsIn != null && itemsIn > 0L && warnings > 0 -> "$name: $warnings of $itemsIn items failed"
                row.string("status") == "PARTIAL_SUCCESS" || warnings > 0 -> "$name finished with warnings"
                else -> null
            }
        }

        /**
         * Used only when a listed run has no flagged worker rows to explain it.
         */
        fun statusExplanation(status: String): String = when (status) {
            "FAILED" -> "The run failed before its steps reported a cause. Open it for the logs."
            "PARTIAL_SUCCESS" -> "Some steps finished with warnings."
            "TIMED_OUT" -> "The run took longer than its time limit."
            "HUNG" -> "The run stopped responding."
            "INTERRUPTED" -> "Ipek closed while the run was in progress."
            else -> "Open the run for details."
        }

        /**
         * Unknown statuses are made readable, so "SOME_STATE" becomes "Some state".
         */
        fun statusLabel(status: String): String = when (status) {
            "FAILED" -> "Failed"
            "PARTIAL_SUCCESS" -> "Partial success"
            "TIMED_OUT" -> "Timed out"
            "HUNG" -> "Stopped responding"
            "INTERRUPTED" -> "Interrupted"
            "CANCELLED" -> "Cancelled"
            "SUCCEEDED" -> "Succeeded"
            "RUNNING" -> "Running"
            "CREATED" -> "Starting"
            else -> status.replace('_', ' ').lowercase().replaceFirstChar { it.uppercaseChar() }
        }

        /**
         * Any status not named here, including the problem statuses and the "UNKNOWN" fallback,
         * gets the critical tone.
         */
        fun statusTone(status: String): String = when (status) {
            "SUCCEEDED" -> "ok"
            "PARTIAL_SUCCESS" -> "warn"
            "RUNNING" -> "run"
            "CANCELLED", "CREATED" -> "idle"
            else -> "crit"
        }

        // Unknown values fall back to a readable form of themselves.
        fun sourceLabel(source: String): String = when (source) {
            "EXTERNAL_MCP", "IPEK_AI" -> "Your AI"
            "MANUAL_UI" -> "Ipek"
            "DASHBOARD" -> "Dashboard"
            "SCHEDULE" -> "Schedule"
            "WORKER_TEST" -> "Worker test"
            "ITEM_REDRIVE" -> "Retry of failed items"
            "AUTOMATION_RUN_NOW" -> "Automation (run now)"
            else -> source.replace('_', ' ').lowercase().replaceFirstChar { it.uppercaseChar() }
        }

        /**
         * Adds an "s" for any count but 1, so 0 gives "0 runs" and 3 gives "3 runs".
         */
        fun Long.count(noun: String) = if (this == 1L) "1 $noun" else "$this ${noun}s"

        fun relativeTime(now: Long, then: Long?): String {
            if (then == null) return "\u2014"
            // Times in the future are clamped to zero and read as "just now".
            val difference = Duration.ofMillis((now - then).coerceAtLeast(0))
            return when {
                difference.toMinutes() < 1 -> "just now"
                // Each unit is truncated, so 90 minutes reads "1 h ago", 36 hours "1 day ago" and
                // 50 hours "2 days ago".
                difference.toHours() < 1 -> "${difference.toMinutes()} min ago"
                difference.toDays() < 1 -> "${difference.toHours()} h ago"
                difference.toDays() == 1L -> "1 day ago"
                else -> "${difference.toDays()} days ago"
            }
        }
    }
}
