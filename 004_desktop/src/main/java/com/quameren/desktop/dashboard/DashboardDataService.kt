package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.DataContext
import com.quameren.dashboard.sdk.Rows
import com.quameren.desktop.datastore.DatastoreRevisions
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.QueryLimits
import com.quameren.desktop.datastore.RunSource2
import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlinx.coroutines.CancellationException

/**
 * Computes a data dashboard's data: calls the view's `data(ctx)` against one read snapshot of the
 * project's Project DB (`datastore.db` in the project root) and turns each returned dataset into
 * its published data file. A dataset that cannot be converted is listed as unavailable with the
 * reason; the other datasets still ship.
 */
class DashboardDataService(
    private val clock: () -> Instant = { Instant.now() },
    private val locale: Locale = Locale.getDefault(),
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val nanoClock: () -> Long = { System.nanoTime() },
) {
    /**
     * @param bundleDir the project root
     * @param bundleId the dashboard id
     * @param pagesHash the artifact hash the bundle is built for
     * @param allowEverything whether the view may read Ipek's operational tables (`_ipek_*`)
     */
    suspend fun load(
        bundleDir: File,
        bundleId: String,
        view: DashboardView,
        pages: List<String>,
        pagesHash: String,
        store: ProjectDbStore?,
        availability: DashboardAvailability,
        allowEverything: Boolean,
        /** Answers the view's queries when the project has no Project DB store to read. */
        projectQuery: ((String, List<Any?>) -> Rows)? = null,
        /** The revisions reported along with [projectQuery]'s rows. */
        revisions: DatastoreRevisions? = null,
    ): DashboardBundle {
        val started = nanoClock()
        val generatedAt = clock()
        val secrets = when (availability) {
            is DashboardAvailability.Available -> availability.values.filter { it.isNotEmpty() }
            DashboardAvailability.Unavailable ->
                throw DashboardException("Configured dashboard secrets could not be read, so the data cannot be checked.")
        }
        val metrics = mutableListOf<DashboardQueryMetric>()
        val file = File(bundleDir, "datastore.db")
        val origin = RunSource2.DashboardSource(bundleId)
        val computed = if (store != null && file.isFile) {
            store.withSnapshot(bundleDir, origin, QueryLimits.standard(), allowEverything) { snapshot ->
                compute(view, snapshot.revisions, metrics, allowEverything, secrets, pages) { sql, arguments ->
                    toRows(snapshot.query(sql, arguments))
                }
            }
        } else if (projectQuery != null) {
            compute(view, revisions, metrics, allowEverything, secrets, pages, projectQuery)
        } else {
            compute(view, null, metrics, allowEverything, secrets, pages) { _, _ ->
                throw DashboardException("This project has no Project DB yet.")
            }
        }
        return DashboardBundle(
            dashboardId = bundleId,
            generatedAt = generatedAt,
            revision = pagesHash,
            declaration = computed.revisions,
            dataAsOf = computed.data.dataAsOf,
            freshness = computed.data.freshness,
            assets = computed.prepared,
            datasets = computed.unavailable,
            diagnostics = metrics.toList(),
            durationMillis = ((nanoClock() - started).coerceAtLeast(0L)) / 1_000_000L,
            notices = emptyList(),
            externalLinkHosts = computed.links,
        )
    }

    private class Computed(
        val data: com.quameren.dashboard.sdk.DashboardData,
        val revisions: DatastoreRevisions?,
        val prepared: List<PreparedPublication>,
        val unavailable: List<DashboardUnavailableDataset>,
        /** The URL column values of the shipped datasets: the only links the view may open. */
        val links: Set<String>,
    )

    private fun compute(
        view: DashboardView,
        revisions: DatastoreRevisions?,
        metrics: MutableList<DashboardQueryMetric>,
        allowOperational: Boolean,
        secrets: List<String>,
        pages: List<String>,
        query: (String, List<Any?>) -> Rows,
    ): Computed {
        val context = object : DataContext(clock(), locale, zone, revisions?.dataRevision) {
            override fun executeQuery(label: String?, sql: String, arguments: List<Any?>): Rows {
                val index = metrics.size
                val started = nanoClock()
                fun elapsed() = ((nanoClock() - started).coerceAtLeast(0L)) / 1_000_000L
                try {
                    if (!allowOperational && sql.contains("_ipek_", ignoreCase = true)) {
                        throw DashboardException("Run and automation history is not available to this dashboard.")
                    }
                    val rows = query(sql, arguments)
                    metrics += DashboardQueryMetric(index, label, elapsed(), rows.rowCount, rows.truncated)
                    return rows
                } catch (error: Throwable) {
                    metrics += DashboardQueryMetric(index, label, elapsed(), null, null, error::class.simpleName)
                    throw error
                }
            }
        }
        val data = try {
            view.data(context)
        } catch (error: CancellationException) {
            throw error
        } catch (error: DashboardException) {
            throw error
        } catch (error: Throwable) {
            throw DashboardException("data() failed: ${error.message ?: error::class.simpleName}", error)
        }
        val prepared = mutableListOf<PreparedPublication>()
        val unavailable = mutableListOf<DashboardUnavailableDataset>()
        val links = mutableSetOf<String>()
        data.datasets.forEach { dataset ->
            val urls = mutableSetOf<String>()
            try {
                prepared += PublicationPayloads.publishDataset(dataset, secrets, onPlainText = {}, onUrl = { urls += it }) { state ->
                    PublicationPayloads.routePathFor(state, pages, dataset.id)
                }
                links += urls
            } catch (error: CancellationException) {
                throw error
            } catch (error: Throwable) {
                unavailable += DashboardUnavailableDataset(
                    dataset.id,
                    dataset.title,
                    error.message ?: error::class.simpleName.orEmpty(),
                )
            }
        }
        return Computed(data, revisions, prepared, unavailable, links)
    }
}
