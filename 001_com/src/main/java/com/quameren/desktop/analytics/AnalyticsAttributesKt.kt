/*
 * Builds flat, string-keyed attribute maps for analytics events from workflows, worker instances,
 * worker types, loaded plugins and files. Raw counts, durations and sizes become coarse bucket
 * labels, so reported values fall into small fixed sets. Worker-type and loaded-plugin maps both
 * append schemaAttributes, and the private defaults map stands in when a worker type has no
 * schema. Lists are sorted before comma-joining, so input order does not change the reported
 * strings. The functions keep no state and need no call order.
 */
package com.quameren.desktop.analytics

import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerItemCounts
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin
import com.quameren.desktop.workerplugins.models.WorkerVersionKey
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import java.io.File

// Schema attributes reported for worker types that have no schema.
private val defaults: Map<String, Any> = mapOf(
    AnalyticsKey.PARAM_COUNT to 0,
    AnalyticsKey.PARAM_KEYS to "",
    AnalyticsKey.INPUT_PORT_KEYS to "",
    AnalyticsKey.OUTPUT_PORT_KEYS to "",
)

/**
 * Branches are checked top to bottom, so each upper bound is inclusive and negative counts land in
 * "0": 10 gives "2_10", 11 gives "11_50" and 1001 gives "1000_plus".
 */
fun itemCountBucket(count: Int): String = when {
    count <= 0 -> "0"
    count == 1 -> "1"
    count <= 10 -> "2_10"
    count <= 50 -> "11_50"
    count <= 200 -> "51_200"
    count <= 1000 -> "201_1000"
    else -> "1000_plus"
}

/**
 * The bounds are inclusive, as in itemCountBucket: 3 gives "2_3", 5 gives "4_7" and 8 gives
 * "8_plus".
 */
fun workerCountBucket(count: Int): String = when {
    count <= 0 -> "0"
    count == 1 -> "1"
    count <= 3 -> "2_3"
    count <= 7 -> "4_7"
    else -> "8_plus"
}

/**
 * The mode is the fixed value "per_item". The total and failed counts both go through the same
 * item buckets.
 */
fun itemCountsAttributes(counts: WorkerItemCounts): Map<String, Any> = mapOf(
    AnalyticsKey.ITEMIZATION_MODE to "per_item",
    AnalyticsKey.ITEM_COUNT_BUCKET to itemCountBucket(counts.total),
    AnalyticsKey.ITEM_FAILED_BUCKET to itemCountBucket(counts.failed),
)

/**
 * Bounds are exclusive and the labels read the value as milliseconds: 999 gives "lt_1s", 60_000
 * gives "1_5m" and 1_800_000 gives "30m_plus".
 */
fun durationBucket(duration: Long): String = when {
    duration < 1_000L -> "lt_1s"
    duration < 10_000L -> "1_10s"
    duration < 60_000L -> "10_60s"
    duration < 300_000L -> "1_5m"
    duration < 1_800_000L -> "5_30m"
    else -> "30m_plus"
}

/**
 * Bounds are decimal and exclusive, so exactly 1_000_000 bytes already reports "1_10mb".
 */
fun fileSizeBucket(size: Long): String = when {
    size < 1_000_000L -> "lt_1mb"
    size < 10_000_000L -> "1_10mb"
    size < 100_000_000L -> "10_100mb"
    size < 1_000_000_000L -> "100mb_1gb"
    else -> "1gb_plus"
}

/**
 * 99 gives "lt_100", 100 gives "100_500" and 2_000 gives "2000_plus".
 */
fun recordCountBucket(count: Int): String = when {
    count < 100 -> "lt_100"
    count < 500 -> "100_500"
    count < 2_000 -> "500_2000"
    else -> "2000_plus"
}

/**
 * Values are nullable, so callers get Map<String, Any?>.
 */
fun workerInstanceAttributes(instance: WorkerInstance): Map<String, Any?> = mapOf(
    AnalyticsKey.WORKER_INSTANCE_ID to instance.id,
    AnalyticsKey.WORKER_TYPE_ID to instance.workerTypeId,
    AnalyticsKey.WORKER_PLUGIN_ID to instance.workerPluginId,
    AnalyticsKey.WORKER_VERSION to instance.workerVersion,
    AnalyticsKey.WORKER_DISPLAY_NAME to instance.effectiveDisplayName,
)

/**
 * Connection and input-binding totals share the item-count buckets, while the worker total uses
 * the narrower worker buckets.
 */
fun workflowAttributes(workflow: Workflow): Map<String, Any> = mapOf(
    AnalyticsKey.WORKFLOW_ID to workflow.id,
    AnalyticsKey.WORKFLOW_NAME to workflow.name,
    AnalyticsKey.WORKER_COUNT_BUCKET to workerCountBucket(workflow.workers.size),
    AnalyticsKey.CONNECTION_COUNT_BUCKET to itemCountBucket(workflow.effectiveConnections().size),
    AnalyticsKey.INPUT_BINDING_COUNT_BUCKET to itemCountBucket(workflow.inputBindings.size),
)

/**
 * The first worker with a matching id is used. When none matches, the result is an empty map
 * rather than null.
 */
fun workerAttributes(workflow: Workflow, id: String): Map<String, Any?> =
    workflow.workers.firstOrNull { it.id == id }?.let(::workerInstanceAttributes).orEmpty()

/**
 * Unlike workflowAttributes, this reports exact counts plus sorted, joined descriptions of worker
 * types, route sources and connection topology.
 */
fun workflowSummaryAttributes(workflow: Workflow): Map<String, Any> {
    // associate keeps the last worker when ids repeat, and the topology below reads from this
    // lookup.
    val workerTypeById = workflow.workers.associate { it.id to it.workerTypeId }
    val connections = workflow.effectiveConnections()
    // The routes are filtered once and then reused for the route count, the path and clause sums,
    // and the source kinds.
    val routes = workflow.controls.filterIsInstance<WorkflowControl.Route>()
    // A path with no predicate adds 0 clauses. Source kinds are deduplicated, but topology pairs
    // are not, so two connections between the same worker types both appear. An endpoint id that
    // has no worker shows as "unknown", for example "unknown>csv".
    return mapOf(
        AnalyticsKey.WORKFLOW_ID to workflow.id,
        AnalyticsKey.WORKER_COUNT to workflow.workers.size,
        AnalyticsKey.CONNECTION_COUNT to connections.size,
        AnalyticsKey.INPUT_BINDING_COUNT to workflow.inputBindings.size,
        AnalyticsKey.CONTROL_COUNT to workflow.controls.size,
        AnalyticsKey.ROUTE_COUNT to routes.size,
        AnalyticsKey.JOIN_COUNT to workflow.controls.count { it is WorkflowControl.Join },
        AnalyticsKey.CONTROL_CONNECTION_COUNT to workflow.controlConnections.size,
        AnalyticsKey.EXCLUSIVE_INPUT_GROUP_COUNT to workflow.exclusiveInputGroups.size,
        AnalyticsKey.ROUTE_PATH_COUNT to routes.sumOf { it.paths.size },
        AnalyticsKey.ROUTE_CLAUSE_COUNT to routes.sumOf { route ->
            route.paths.sumOf { path -> path.predicate?.clauses?.size ?: 0 }
        },
        AnalyticsKey.ROUTE_SOURCE_KINDS to routes.map { route ->
            when (route.decisionSource) {
                is RouteDecisionSource.WorkerOutput -> "worker_output"
                is RouteDecisionSource.PinnedArtifact -> "pinned_artifact"
                is RouteDecisionSource.ProjectPath -> "project_path"
            }
        }.distinct().sorted().joinToString(","),
        AnalyticsKey.WORKER_TYPES to workflow.workers.map { it.workerTypeId }.distinct().sorted().joinToString(","),
        AnalyticsKey.CONNECTION_TOPOLOGY to connections.map { connection ->
            "${workerTypeById[connection.fromWorkerId] ?: "unknown"}>${workerTypeById[connection.toWorkerId] ?: "unknown"}"
        }.sorted().joinToString(","),
    )
}

/**
 * Param keys come from propertyName and port keys from id, each sorted so that field order does
 * not matter.
 */
fun schemaAttributes(schema: WorkerPluginSchema): Map<String, Any> = mapOf(
    AnalyticsKey.PARAM_COUNT to schema.paramFields.size,
    AnalyticsKey.PARAM_KEYS to schema.paramFields.map { it.propertyName }.sorted().joinToString(","),
    AnalyticsKey.INPUT_PORT_KEYS to schema.inputPorts.map { it.id }.sorted().joinToString(","),
    AnalyticsKey.OUTPUT_PORT_KEYS to schema.outputPorts.map { it.id }.sorted().joinToString(","),
)

/**
 * The plugin id falls back to the base id parsed from the type id when the schema or its metadata
 * is missing. A null schema also yields an empty category and the defaults schema attributes.
 */
fun workerTypeAttributes(
    workerType: WorkerType,
    source: String,
): Map<String, Any?> {
    val schema = workerType.schema
    return mapOf(
        AnalyticsKey.WORKER_TYPE_ID to workerType.id,
        AnalyticsKey.WORKER_PLUGIN_ID to (schema?.metadata?.id ?: WorkerVersionKey.basePluginId(workerType.id)),
        AnalyticsKey.WORKER_VERSION to WorkerVersionKey.versionNumber(workerType.id),
        AnalyticsKey.WORKER_PLUGIN_NAME to workerType.displayName,
        AnalyticsKey.WORKER_DESCRIPTION to workerType.description,
        AnalyticsKey.WORKER_CATEGORY to (schema?.metadata?.category ?: ""),
        AnalyticsKey.WORKER_SOURCE to source,
    ) + (schema?.let(::schemaAttributes) ?: defaults)
}

/**
 * The schema is read directly with no null fallback, so the schema attributes always come from the
 * plugin.
 */
fun loadedPluginAttributes(
    plugin: LoadedWorkerPlugin,
    source: String,
): Map<String, Any?> = mapOf(
    AnalyticsKey.WORKER_TYPE_ID to plugin.runtimeWorkerTypeId,
    AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
    AnalyticsKey.WORKER_VERSION to plugin.versionNumber,
    AnalyticsKey.WORKER_PLUGIN_NAME to plugin.displayName,
    AnalyticsKey.WORKER_DESCRIPTION to plugin.schema.metadata.description,
    AnalyticsKey.WORKER_CATEGORY to plugin.schema.metadata.category,
    AnalyticsKey.WORKER_SOURCE to source,
) + schemaAttributes(plugin.schema)

/**
 * The extension is lowercased. java.io.File.length() returns 0 for a missing file, which reports
 * "lt_1mb".
 */
fun fileAttributes(file: File): Map<String, Any> = mapOf(
    AnalyticsKey.FILENAME to file.name,
    AnalyticsKey.EXTENSION to file.extension.lowercase(),
    AnalyticsKey.FILE_SIZE_BUCKET to fileSizeBucket(file.length()),
)
