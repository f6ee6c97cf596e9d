package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.desktop.datastore.ProjectDbStore
import java.io.File
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Serializes a [DashboardBundle]'s telemetry to a JSON summary: the bundle size,
 * the data compute duration, `dataAsOf` / `freshness`, the per-dataset results
 * (rows / bytes / columns, or the skip reason), and the per-query timing and
 * outcome diagnostics.
 *
 * It only reads the already-loaded bundle. A `dataAsOf` that is not known is
 * written as an explicit JSON `null` rather than omitted.
 */

fun datasetsJson(bundle: DashboardBundle): JsonArray {
    val loaded = bundle.assets.map { asset ->
        buildJsonObject {
            put("id", asset.dataset.id)
            put("available", true)
            put("rows", asset.revision)
            put("bytes", asset.bytes.size)
            put("columns", JsonArray(asset.dataset.columns.map { JsonPrimitive(it.name) }))
        }
    }
    val skipped = bundle.datasets.map { entry ->
        buildJsonObject {
            put("id", entry.id)
            put("available", false)
            put("reason", entry.reason)
        }
    }
    // Loaded assets always precede skipped entries, so array position does not follow any original
    // dataset order.
    return JsonArray(loaded + skipped)
}

fun queriesJson(bundle: DashboardBundle): JsonArray = JsonArray(
    bundle.diagnostics.map { diagnostic ->
        buildJsonObject {
            put("index", diagnostic.index)
            // Absent optional fields are omitted from the object, unlike dataAsOf, which is always
            // written.
            diagnostic.label?.let { put("label", it) }
            put("durationMillis", diagnostic.durationMillis)
            diagnostic.rowCount?.let { put("rowCount", it) }
            diagnostic.errorType?.let { put("errorType", it) }
        }
    },
)

fun reportJson(bundle: DashboardBundle): JsonObject = buildJsonObject {
    put("bundleBytes", bundle.byteSize())
    put("dataComputeMillis", bundle.durationMillis)
    // Only DataAsOf.Known yields a timestamp; every other variant becomes null here.
    val asOf = (bundle.dataAsOf as? DataAsOf.Known)?.instant?.toString()
    // An explicit JsonNull keeps the key present, so readers can rely on dataAsOf existing.
    if (asOf != null) put("dataAsOf", JsonPrimitive(asOf)) else put("dataAsOf", JsonNull)
    // The enum constant's name is the wire value, so renaming a constant changes the JSON.
    put("freshness", bundle.freshness.name)
    put("datasets", datasetsJson(bundle))
    put("queries", queriesJson(bundle))
}

/**
 * Loads a trusted dashboard bundle through a [DashboardPreview] and runs the
 * [DashboardViewChecker] over the resulting views, returning the check results
 * together with the loaded bundle.
 */
suspend fun loadView(
    checker: DashboardViewChecker,
    loader: DashboardDataService,
    bundleDir: File,
    bundleId: String,
    manifest: DashboardTrustedManifest,
    view: DashboardView,
    page: String,
    store: ProjectDbStore?,
    availability: DashboardAvailability,
    allowEverything: Boolean = true,
    /**
     * The views to check. When null, they are collected from the manifest pages
     * and the loaded bundle.
     */
    viewStates: List<DashboardViewState>? = null,
    /**
     * When non-null, this preloaded bundle is used by the preview instead of being
     * loaded from [bundleDir].
     */
    preloaded: DashboardBundle? = null,
    /** Passed on to the checker. */
    markDataCompute: (() -> Long)? = null,
): DashboardItems {
    // A manifest without a publication contributes no external hosts.
    val externalHosts = manifest.publication?.externalLinkHosts.orEmpty()
    // Evidence hosts come first; distinct drops repeats but keeps first-seen order.
    val linkHosts = (manifest.evidenceLinkHosts + externalHosts).distinct()
    val previewHandle = DashboardPreview(
        title = page,
        scripts = manifest.pages,
        key = manifest.artifactHash,
        view = view,
        assets = linkHosts,
        loader = {
            preloaded ?: loader.load(
                bundleDir = bundleDir,
                bundleId = bundleId,
                view = view,
                pages = manifest.pages,
                pagesHash = manifest.artifactHash,
                store = store,
                availability = availability,
                allowEverything = allowEverything,
            )
        },
    )
    // The fetched bundle feeds route collection; the same preview is then checked.
    val bundle = previewHandle.fetchPage()
    // A non-null viewStates, even an empty list, skips route collection entirely.
    val states = viewStates ?: DashboardViewChecker.collectRoutes(manifest.pages, bundle)
    val report = checker.checkViews(previewHandle, states, markDataCompute)
    // This is the bundle the preview fetched, which is the preloaded one when supplied.
    return DashboardItems(report, bundle)
}
