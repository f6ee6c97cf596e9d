package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.dashboard.sdk.FreshnessStatus
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.desktop.datastore.DatastoreRevisions
import java.time.Instant

/**
 * The prepared output of one dashboard render: the bundle file, its per-dataset data files and any extra files.
 */
class DashboardBundle(
    /** The dashboard id the data belongs to. */
    val dashboardId: String,
    /** When the bundle was generated. */
    val generatedAt: Instant,
    val revision: String,
    val declaration: DatastoreRevisions?,
    /** Data time from the SDK. */
    val dataAsOf: DataAsOf,
    val freshness: FreshnessStatus,
    /** One prepared data file per published dataset. */
    val assets: List<PreparedPublication>,
    /** Datasets that were unavailable. */
    val datasets: List<DashboardUnavailableDataset>,
    /** Query metrics of the render. */
    val diagnostics: List<DashboardQueryMetric>,
    val durationMillis: Long,
    /** Notices to show the viewer. */
    val notices: List<String>,
    @JvmField val warnings: List<String> = emptyList(),
    val externalLinkHosts: Set<String> = emptySet(),
    /** A bundle built elsewhere, stored as is; when null, the bundle is built from the assets. */
    private val prebuiltBundle: ByteArray? = null,
    /** Files the bundle carries besides its datasets. */
    private val extraFiles: Map<String, ByteArray> = emptyMap(),
) {
    /** The bundle file bytes: a prebuilt bundle stored untouched, or a manifest built from the assets. */
    val bundle: ByteArray = prebuiltBundle
        ?: PublicationPayloads.buildBundleManifest(
            bundle = dashboardId,
            build = revision,
            datasets = assets,
            unavailable = datasets,
            dataAsOf = (dataAsOf as? DataAsOf.Known)?.instant?.toEpochMilli(),
            freshness = freshness.name,
            preparedAt = generatedAt.toEpochMilli(),
            notices = warnings,
        )

    /** The bundle file served as the data catalog (`data/index.json`). */
    val json: ByteArray get() = bundle

    /** Whether [bundle] is a prebuilt one rather than built from [assets]. */
    val hasPrebuiltBundle: Boolean get() = prebuiltBundle != null

    /**
     * If a dataset id and an extra file share a name, the dataset file wins. Returns null when
     * neither exists. The bundle file itself is never returned here.
     */
    fun findAsset(name: String): ByteArray? =
        assets.firstOrNull { it.dataset.id == name }?.bytes ?: extraFiles[name]

    /**
     * Summed as Long so that large bundles cannot overflow Int. Unlike allFiles, this also counts
     * the bundle file itself.
     */
    fun byteSize(): Long =
        bundle.size.toLong() + assets.sumOf { it.bytes.size.toLong() } +
            extraFiles.values.sumOf { it.size.toLong() }

    /**
     * Carries only the timing and freshness fields, with no data, so callers can report freshness
     * without touching the files.
     */
    fun renderMetadata(): RenderMetadata = RenderMetadata(
        renderedAt = generatedAt,
        dataAsOf = dataAsOf,
        freshness = freshness,
    )

    /** Each dataset's data file by dataset id, plus the extra files. */
    fun allFiles(): Map<String, ByteArray> =
        assets.associate { it.dataset.id to it.bytes } + extraFiles
}

/** The data routes name a prepared bundle the dashboard's data. */
typealias DashboardData = DashboardBundle
