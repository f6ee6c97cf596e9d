package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.PublicationContext
import com.quameren.dashboard.sdk.Rows
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The host side of the SDK's [PublicationContext] while a publication is prepared: every query the
 * view makes in publicationRoutes() or publicationData() goes to [query] and adds one to
 * [queryCount].
 */
internal class PublicationRoutesContext(
    generatedAt: Instant,
    private val queryCount: Ref.IntRef,
    private val query: (String, List<Any?>) -> Rows,
    locale: Locale,
    zone: ZoneId,
    dataRevision: Long?,
) : PublicationContext(generatedAt, locale, zone, dataRevision) {
    override fun executeQuery(label: String?, sql: String, arguments: List<Any?>): Rows {
        queryCount.element += 1
        return query(sql, arguments)
    }
}

/** Datasets are prepared through the same context as routes. */
internal typealias PublicationDataContext = PublicationRoutesContext
