package com.quameren.dashboard.sdk

import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * Context a publication is rendered with: the render instant, locale, time zone,
 * optional data revision, and access to read queries.
 */
public abstract class PublicationContext(
    public val renderedAt: Instant,
    public val locale: Locale,
    public val zoneId: ZoneId,
    /** Data revision; may be null. */
    public val dataRevision: Long?,
) {
    /**
     * Both query and queryNamed end here; label is null only for calls made through query.
     */
    protected abstract fun executeQuery(label: String?, sql: String, arguments: List<Any?>): Rows

    /**
     * Runs one read query with positional arguments.
     */
    public fun query(sql: String, vararg arguments: Any?): Rows = executeQuery(null, sql, arguments.toList())

    /**
     * As [query], but with a non-blank label for the query.
     */
    public fun queryNamed(
        label: String,
        sql: String,
        vararg arguments: Any?,
    ): Rows {
        // Checked before executeQuery, so a blank label never reaches it; callers with no label
        // use query.
        require(label.isNotBlank()) { "A query label cannot be blank" }
        return executeQuery(label, sql, arguments.toList())
    }
}
