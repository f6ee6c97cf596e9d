/*
 * Reads the operational projection tables through a caller-supplied execute function and maps each
 * row into summary objects. automations and recentRuns each check a limit of 1 to 200, run one
 * labelled SELECT bounded by LIMIT ?, and turn epoch-millisecond columns into Instant. snapshot
 * calls both and then reads the reconciled_at meta value as the last load time. A missing required
 * column raises IllegalArgumentException, while nullable columns simply become null.
 */
package com.quameren.dashboard.sdk

import java.time.Duration
import java.time.Instant

object OperationalQueries {
    const val DEFAULT_LIMIT = 50
    private const val MAX_LIMIT = 200

    fun snapshot(
        execute: (String?, String, List<Any?>) -> Rows,
        automationLimit: Int,
        recentRunLimit: Int,
    ): DashboardOperationalSnapshot {
        val automations = automations(execute, automationLimit)
        val recentRuns = recentRuns(execute, recentRunLimit)
        // The freshness value is optional: singleOrNull gives null for zero or several matching
        // rows, and a value that does not parse as a Long also leaves lastSuccessfulLoadedAt null.
        val freshnessRow = execute(
            "IPEK_OPERATIONAL_FRESHNESS",
            "SELECT value FROM _ipek_dashboard_projection_meta WHERE key = 'reconciled_at'",
            emptyList(),
        ).rows.singleOrNull()
        val lastSuccessfulLoadedAt = freshnessRow
            ?.string("value")
            ?.toLongOrNull()
            ?.let(Instant::ofEpochMilli)
        return DashboardOperationalSnapshot(
            automations,
            recentRuns,
            lastSuccessfulLoadedAt,
        )
    }

    fun automations(
        execute: (String?, String, List<Any?>) -> Rows,
        limit: Int,
    ): List<DashboardAutomationSummary> {
        requireLimit(limit)
        // Enabled schedules sort first, and a null enabled column maps to false. A null
        // next_fire_at is replaced by Long.MAX_VALUE, so unscheduled rows sort after every real
        // fire time. Ties are broken by case-insensitive schedule_name and then schedule_id, which
        // keeps the order stable.
        return execute(
            "IPEK_AUTOMATIONS",
            "SELECT schedule_id, workflow_id, workflow_name, schedule_name, enabled,\n                      next_fire_at, last_fire_at, last_status, rule_summary, updated_at\n                   FROM _ipek_automations\n                   ORDER BY enabled DESC, COALESCE(next_fire_at, ${Long.MAX_VALUE}),\n                            schedule_name COLLATE NOCASE, schedule_id\n                   LIMIT ?",
            listOf(limit),
        ).rows.map { row ->
            DashboardAutomationSummary(
                scheduleId = row.requiredString("schedule_id"),
                workflowId = row.requiredString("workflow_id"),
                workflowName = row.requiredString("workflow_name"),
                scheduleName = row.requiredString("schedule_name"),
                enabled = row.boolean("enabled") == true,
                nextRunAt = row.instant("next_fire_at"),
                lastRunAt = row.instant("last_fire_at"),
                lastRunStatus = row.string("last_status"),
                ruleSummary = row.requiredString("rule_summary"),
                updatedAt = row.requiredInstant("updated_at"),
            )
        }
    }

    fun recentRuns(
        execute: (String?, String, List<Any?>) -> Rows,
        limit: Int,
    ): List<DashboardRunSummary> {
        requireLimit(limit)
        // Newest started_at comes first, and workflow_id then run_id break ties. A null
        // duration_ms gives a null duration, while 1500 becomes Duration.ofMillis(1500).
        return execute(
            "IPEK_RECENT_RUNS",
            "SELECT workflow_id, workflow_name, run_id, status, source, schedule_id,\n                      occurrence_id, started_at, ended_at, duration_ms, updated_at\n                   FROM _ipek_runs\n                   ORDER BY started_at DESC, workflow_id, run_id\n                   LIMIT ?",
            listOf(limit),
        ).rows.map { row ->
            DashboardRunSummary(
                workflowId = row.requiredString("workflow_id"),
                workflowName = row.requiredString("workflow_name"),
                runId = row.requiredString("run_id"),
                status = row.requiredString("status"),
                source = row.requiredString("source"),
                scheduleId = row.string("schedule_id"),
                occurrenceId = row.string("occurrence_id"),
                startedAt = row.requiredInstant("started_at"),
                endedAt = row.instant("ended_at"),
                duration = row.long("duration_ms")?.let(Duration::ofMillis),
                updatedAt = row.requiredInstant("updated_at"),
            )
        }
    }

    private fun requireLimit(limit: Int) {
        // Limits outside 1..200, including 0 and negatives, fail with IllegalArgumentException
        // before any query runs.
        require(limit in 1..MAX_LIMIT) { "Operational data limit must be between 1 and $MAX_LIMIT" }
    }

    private fun Row.requiredString(column: String): String =
        string(column) ?: throw IllegalArgumentException("Ipek operational data is missing '$column'.")

    /**
     * Columns hold epoch milliseconds, and a null value stays null rather than becoming the epoch.
     */
    private fun Row.instant(column: String): Instant? = long(column)?.let(Instant::ofEpochMilli)

    private fun Row.requiredInstant(column: String): Instant =
        instant(column) ?: throw IllegalArgumentException("Ipek operational data is missing '$column'.")
}
