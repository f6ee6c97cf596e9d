package com.quameren.desktop.mcp

import com.quameren.dashboard.sdk.DataAsOf
import com.quameren.dashboard.sdk.PublicationColumnType
import com.quameren.desktop.agentcontrol.ControlToolResult
import com.quameren.desktop.dashboard.DashboardDataService
import com.quameren.desktop.dashboard.DashboardLoader
import com.quameren.desktop.dashboard.PublicationPayloads
import com.quameren.desktop.dashboard.queriesJson
import com.quameren.desktop.datastore.ProjectDbStore
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class IpekMcpDashboardService(
    private val datastore: ProjectDbStore,
    private val dataService: DashboardDataService,
    private val buildMutex: Mutex,
) {
    /**
     * Runs data() of the candidate or active data dashboard and reports its datasets,
     * with a bounded sample of rows.
     */
    private suspend fun previewData(args: JsonObject): ControlToolResult {
        val maxRowsPerDataset = args.int("maxRows") ?: 5
        require(maxRowsPerDataset in 0..50) { "maxRows must be between 0 and 50." }
        val rowBudgetChars = args.int("maxChars") ?: 40000
        require(rowBudgetChars in 1..400000) { "maxChars must be between 1 and 400000." }
        // A missing or non-array "datasets" yields null, meaning rows for every dataset. An empty
        // array yields an empty set, so no dataset gets rows. Any non-string entry throws.
        val requestedDatasets = args["datasets"].let { element ->
            (element as? JsonArray)?.map {
                ((it as? JsonPrimitive)?.takeIf { primitive -> primitive.isString } ?: throw IllegalArgumentException("datasets must be a list of dataset ids."))
                    .content
            }?.toSet()
        }

        // Arguments are checked before the project lookup, so bad arguments fail even when no
        // project is open.
        val store = currentStore(args) ?: return noProject()
        val projectRoot = currentProjectRoot() ?: return noProject()
        val sourceArg = args.text("source")?.lowercase()
        if (sourceArg != null) {
            require(sourceArg == "candidate" || sourceArg == "active") {
                "source must be \"candidate\" or \"active\"."
            }
        }
        // With no source given, the candidate is tried first and the active dashboard is the
        // fallback; "active" skips the candidate.
        val preferCandidate = sourceArg != "active"

        val candidate = if (preferCandidate) store.candidateManifest() else null
        // When source is "candidate", the active manifest is never read, so a missing candidate
        // fails instead of falling back.
        val active = if (candidate == null && sourceArg != "candidate") store.activeManifest() else null
        val manifest = candidate ?: active ?: return failure(
            code = "dashboard_candidate_missing",
            message = "Nothing to preview: build a data dashboard candidate on this computer first.",
        )
        if (!manifest.isDataDashboard) {
            return failure(
                code = "dashboard_not_data",
                message = "This is a page dashboard (render()); preview_dashboard_data reads data dashboards (model \"data\"). Use preview_dashboard_render.",
            )
        }

        val missingSettings = missingRequiredSettings(store, manifest)
        if (missingSettings.isNotEmpty()) {
            return failure(
                code = "dashboard_settings_required",
                message = "Open Dashboard settings and configure: ${missingSettings.joinToString { declaration -> declaration.label }}. Then preview again.",
            )
        }

        // The active dashboard is loaded under the build lock; a candidate is loaded directly.
        val loadedDashboard = if (candidate != null) {
            DashboardLoader.load(manifest, store.rootDirectory(), store)
        } else {
            buildMutex.withLock {
                DashboardLoader.loadActive(manifest, store.artifactDirectory(manifest), store)
            }
        }
        // The loaded dashboard is closed once build returns, so the view is used only inside this
        // block.
        val bundle = loadedDashboard.use { loaded ->
            dataService.build(
                projectRoot = projectRoot,
                dashboardId = store.dashboardId(),
                context = loaded.createView(),
                pages = manifest.pages,
                artifactHash = manifest.artifactHash,
                datastore = datastore,
                availability = store.availability(manifest),
                allowEmpty = true,
            )
        }

        val declaredIds = bundle.assets.map { it.dataset.id } + bundle.unavailable.map { it.id }
        // Unknown ids fail before any rows are parsed. Ids listed as unavailable count as
        // declared, but they never get rows.
        val unknownRequested = (requestedDatasets ?: emptySet()) - declaredIds.toSet()
        if (unknownRequested.isNotEmpty()) {
            return failure(
                code = "dashboard_dataset_unknown",
                message = "data() returned no dataset ${unknownRequested.sorted().joinToString()}. Its datasets: ${declaredIds.joinToString()}.",
            )
        }

        // The character budget is shared by the rows of all datasets. Rows are cut whole,
        // never in the middle of a row.
        var charsLeft = rowBudgetChars
        var anyTruncated = false
        val datasetsJson = bundle.assets.map { asset ->
            val dataset = asset.dataset
            buildJsonObject {
                put("id", dataset.id)
                put("title", dataset.title)
                put("description", dataset.description)
                put("idColumn", dataset.idColumn)
                put("rowCount", asset.revision)
                put("bytes", asset.bytes.size)
                put("columns", JsonArray(dataset.columns.map { column ->
                    buildJsonObject {
                        put("name", column.name)
                        put("type", column.type.name)
                        put("description", column.description)
                        column.unit?.let { put("unit", it) }
                    }
                }))
                // Datasets that were not requested still report their columns, but carry no "rows"
                // key.
                if (requestedDatasets == null || requestedDatasets.contains(dataset.id)) {
                    // The asset bytes must hold a JSON object, or parsing throws. A missing or
                    // non-array "rows" reads as no rows.
                    val parsed = Json.parseToJsonElement(asset.bytes.decodeToString()).jsonObject
                    val rows = parsed["rows"] as? JsonArray ?: JsonArray(emptyList())
                    // String cells of image columns are replaced by a short description
                    // instead of the raw image data.
                    val imageColumns = dataset.columns
                        .filter { it.type == PublicationColumnType.IMAGE }
                        .map { it.name }
                        .toSet()
                    val shown = ArrayList<JsonElement>()
                    for (row in rows.take(maxRowsPerDataset)) {
                        // Rows that are not objects pass through unchanged.
                        val sanitized = if (row is JsonObject && imageColumns.isNotEmpty()) {
                            JsonObject(row.mapValues { (key, value) ->
                                if (key in imageColumns && value is JsonPrimitive && value.isString) {
                                    JsonPrimitive(PublicationPayloads.describeImageDataUrl(value.content))
                                } else value
                            })
                        } else row
                        // Length is measured after image cells are replaced, so raw image data
                        // does not use up the budget.
                        val rowChars = sanitized.toString().length
                        // A row that does not fit ends only this dataset. Later datasets keep the
                        // remaining budget, so a shorter row there can still fit. For example,
                        // with maxChars 100 and 40-char rows, two rows fit (80) and the third
                        // stops with 20 left.
                        if (rowChars > charsLeft) {
                            anyTruncated = true
                            break
                        }
                        charsLeft -= rowChars
                        shown += sanitized
                    }
                    // Only budget cuts set the flag. Stopping at maxRows gives shown == maxRows,
                    // and maxRows 0 gives a minimum of 0, so neither counts as truncation.
                    if (shown.size < minOf(maxRowsPerDataset, rows.size)) {
                        anyTruncated = true
                    }
                    put("rows", JsonArray(shown))
                }
            }
        }

        return ok(
            summary = "data() returned ${bundle.assets.size} dataset(s)" +
                (if (bundle.unavailable.isNotEmpty()) ", ${bundle.unavailable.size} unavailable" else "") +
                " (${bundle.byteSize} bytes, ${bundle.durationMillis} ms).",
            data = buildJsonObject {
                put("dashboardId", store.dashboardId())
                put("source", if (candidate != null) "candidate" else "active")
                put("artifactHash", manifest.artifactHash)
                // This stays null unless the data time is known.
                put("dataAsOf", (bundle.dataAsOf as? DataAsOf.Known)?.instant?.toString())
                put("freshness", bundle.freshness.name)
                put("bundleBytes", bundle.byteSize)
                put("dataComputeMillis", bundle.durationMillis)
                put("datasets", JsonArray(datasetsJson))
                put("unavailable", JsonArray(bundle.unavailable.map { unavailable ->
                    buildJsonObject {
                        put("id", unavailable.id)
                        put("title", unavailable.title)
                        put("reason", unavailable.reason)
                    }
                }))
                put("rowsTruncated", anyTruncated)
                put("queries", queriesJson(bundle))
                if (bundle.failures.isNotEmpty()) {
                    // The key is left out when there are no failures.
                    put("piiWarnings", JsonArray(bundle.failures.map(::JsonPrimitive)))
                }
            },
            next = "Artifact hash: ${manifest.artifactHash}\nNext: preview_dashboard_render to run the view over this data.",
        )
    }

}
