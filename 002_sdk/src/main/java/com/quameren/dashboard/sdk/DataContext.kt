/*
 * Gives dashboard code a fixed clock, locale, zone and optional data revision, plus one query path
 * that a subclass supplies through executeQuery. Plain and named queries pass their Rows through
 * requireComplete, so a truncated result raises DashboardQueryTruncatedException instead of
 * returning a partial set. The operational accessors hand executeQuery to OperationalQueries as a
 * lambda, so those results skip that check.
 */
package com.quameren.dashboard.sdk

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

abstract class DataContext(
    val now: Instant,
    val locale: Locale,
    val zoneId: ZoneId,
    val dataRevision: Long?,
) {
    /**
     * The label is null from query, non-blank from queryNamed, and a fixed constant from each
     * operational helper.
     */
    protected abstract fun executeQuery(label: String?, sql: String, arguments: List<Any?>): Rows

    fun query(sql: String, vararg arguments: Any?): Rows =
        executeQuery(null, sql, arguments.toList()).requireComplete(label = null)

    fun queryNamed(label: String, sql: String, vararg arguments: Any?): Rows {
        require(label.isNotBlank()) { "A query label cannot be blank" }
        return executeQuery(label, sql, arguments.toList()).requireComplete(label)
    }

    /**
     * Returns the operational-oversight projection. Limits must be between
     * 1 and 200. Automations are ordered enabled-first, then by next fire time.
     * Recent runs are ordered newest-first with stable ties.
     */
    fun operationalSnapshot(
        automationLimit: Int = OperationalQueries.DEFAULT_LIMIT,
        recentRunLimit: Int = OperationalQueries.DEFAULT_LIMIT,
    ): DashboardOperationalSnapshot = OperationalQueries.snapshot(
        { label, sql, arguments -> executeQuery(label, sql, arguments) },
        automationLimit,
        recentRunLimit,
    )

    fun automations(limit: Int = OperationalQueries.DEFAULT_LIMIT): List<DashboardAutomationSummary> =
        OperationalQueries.automations(
            { label, sql, arguments -> executeQuery(label, sql, arguments) },
            limit,
        )

    fun recentRuns(limit: Int = OperationalQueries.DEFAULT_LIMIT): List<DashboardRunSummary> =
        OperationalQueries.recentRuns(
            { label, sql, arguments -> executeQuery(label, sql, arguments) },
            limit,
        )

    /**
     * Only the truncated flag is checked; the exception carries the label, null for unnamed
     * queries, and the number of rows that did come back.
     */
    private fun Rows.requireComplete(label: String?): Rows {
        if (!truncated) return this
        throw DashboardQueryTruncatedException(
            label = label,
            returnedRows = rowCount,
            advice = "Aggregate or filter in SQL so the whole result fits, or make the prefix explicit with ORDER BY ... LIMIT.",
        )
    }
}
