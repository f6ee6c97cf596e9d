package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardRouteState
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.Rows
import com.quameren.desktop.datastore.DatastoreRevisions
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/**
 * The host side of the SDK's [RenderContext] for one render by [DashboardRenderer]: queries go to
 * [rows] (one read snapshot, or none) and are timed into [querySources]; action forms get their
 * tokens from [token]. With a [pageConfig] the render targets a published snapshot: page links
 * and asset links follow its paths, and forms are emitted inert.
 */
internal class ViewRenderContext(
    private val revisions: DatastoreRevisions?,
    now: Instant,
    private val pageConfig: PageUrlConfig?,
    private val javascript: String?,
    private val token: (String, Long) -> String,
    private val querySources: MutableList<DashboardQueryMetric>,
    private val renderer: DashboardRenderer,
    private val rows: (String, List<Any?>) -> Rows,
    locale: Locale,
    zone: ZoneId,
) : RenderContext(now, locale, zone) {
    override val snapshotDataRevision: Long? get() = revisions?.dataRevision

    override val publicationTarget: Boolean get() = pageConfig != null

    override fun executeQuery(label: String?, sql: String, arguments: List<Any?>): Rows {
        val started = System.nanoTime()
        fun elapsed() = ((System.nanoTime() - started).coerceAtLeast(0L)) / 1_000_000L
        val index = querySources.size
        return try {
            rows(sql, arguments).also {
                querySources += DashboardQueryMetric(index, label, elapsed(), it.rowCount, it.truncated)
            }
        } catch (error: Throwable) {
            querySources += DashboardQueryMetric(index, label, elapsed(), null, null, error::class.simpleName)
            throw error
        }
    }

    override fun issueActionToken(actionId: String, expectedDataRevision: Long?): String =
        token(actionId, expectedDataRevision ?: snapshotDataRevision ?: 0L)

    override fun resolvePageUrl(page: String, parameters: Map<String, List<String>>): String =
        pageConfig?.stateToPath?.invoke(DashboardRouteState(page, parameters))
            ?: super.resolvePageUrl(page, parameters)

    override fun resolveAssetUrl(name: String): String =
        pageConfig?.pathMapper?.invoke(name) ?: super.resolveAssetUrl(name)
}
