/*
 * Removes secret values from every worker config in a workflow, using the worker type's schema
 * when the registry has one and a keyword match on parameter keys otherwise. Each redaction step
 * returns the same instance when nothing was removed, which lets callers detect changes by
 * reference. The remaining helpers turn a run manifest into a summary, classify run statuses,
 * measure directory size and write the summary into a ".ipek" folder.
 */
package com.quameren.desktop.domain.usecases.builder

import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowRunManifest
import com.quameren.desktop.domain.models.builder.WorkflowRunStatus
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.serialization.json.Json
import java.io.File

/**
 * Matched as substrings of the key after lowercasing and dropping non-alphanumerics, so "API_Key"
 * becomes "apikey" and matches.
 */
private val sensitiveKeywords = listOf(
    "password",
    "passwd",
    "secret",
    "token",
    "apikey",
    "credential",
    "privatekey",
    "accesskey",
    "authorization",
    "bearer",
)

/**
 * A worker is rebuilt if its config lost values or it holds any snapshots; if no worker is
 * rebuilt, the original workflow is returned.
 */
internal fun redactWorkflowSecrets(workflow: Workflow, registry: WorkerTypeRegistry): Workflow {
    var changed = false
    val workers = workflow.workers.map { worker ->
        val schema = registry.find(worker.workerTypeId)?.schema
        val redactedConfig = if (schema == null) {
            worker.config.redactConfig()
        } else {
            worker.config.redactConfigWithSchema(schema)
        }
        // Reference comparison works because both redact helpers return `this` when they remove
        // nothing.
        if (redactedConfig !== worker.config || worker.configSnapshots.isNotEmpty()) {
            changed = true
            worker.copy(
                config = redactedConfig,
                // Saved snapshots are cleared together with the redacted values.
                configSnapshots = emptyMap(),
            )
        } else {
            worker
        }
    }
    return if (changed) workflow.copy(workers = workers) else workflow
}

/**
 * Secrets are top-level String fields flagged as password, plus flagged String item fields of List
 * fields; a list with no flagged item fields is left out.
 */
private fun WorkerConfig.redactConfigWithSchema(schema: WorkerPluginSchema): WorkerConfig {
    val topLevelSecrets = schema.paramFields.filterIsInstance<ParamField.String>()
        .filter { it.password }
        .map { it.propertyName }
        .toSet()
    val listSecrets = schema.paramFields.filterIsInstance<ParamField.List>()
        .mapNotNull { field ->
            val itemSecrets = field.itemFields
                .filterIsInstance<ParamField.String>()
                .filter { it.password }
                .map { it.propertyName }
                .toSet()
            if (itemSecrets.isEmpty()) null else field.propertyName to itemSecrets
        }
    // With no secret fields in the schema, the config is returned unchanged.
    if (topLevelSecrets.isEmpty() && listSecrets.isEmpty()) {
        return this
    }

    val redactedParams = parameters.toMutableMap()
    var changed = false
    // A key counts as a change only if it was actually present.
    topLevelSecrets.forEach { key ->
        if (redactedParams.remove(key) != null) changed = true
    }
    listSecrets.forEach { (listKey, itemKeys) ->
        val items = redactedParams[listKey] as? List<*> ?: return@forEach
        val redactedItems = items.map { item ->
            if (item is Map<*, *> && item.keys.any { itemKeys.contains(it) }) {
                changed = true
                item.filterKeys { itemKeys.contains(it).not() }
            } else {
                item
            }
        }
        // The list is written back even when no item changed; `changed` alone decides whether a
        // copy is returned.
        redactedParams[listKey] = redactedItems
    }
    return if (changed) copy(parameters = redactedParams) else this
}

// Without a schema, parameters are matched against known secret keywords.
private fun WorkerConfig.redactConfig(): WorkerConfig {
    var changed = false
    // A sensitive top-level key drops the whole entry; in list values only Map items lose their
    // sensitive keys, and other items stay.
    val redacted = parameters.mapNotNull { (key, value) ->
        if (isSensitiveKey(key)) {
            changed = true
            null
        } else if (value is List<*> &&
            value.any { item -> item is Map<*, *> && item.keys.any { isSensitiveKey(it.toString()) } }
        ) {
            changed = true
            key to value.map { item ->
                if (item is Map<*, *>) {
                    item.filterKeys { k -> !isSensitiveKey(k.toString()) }
                } else {
                    item
                }
            }
        } else {
            key to value
        }
    }.toMap()
    return if (changed) copy(parameters = redacted) else this
}

/**
 * For example "myTokenId" becomes "mytokenid", which contains "token".
 */
private fun isSensitiveKey(key: String): Boolean {
    val lower = key.lowercase().filter { it.isLetterOrDigit() }
    return sensitiveKeywords.any { lower.contains(it) }
}

/**
 * workerIdsWithItems lists only the workers whose items are non-null.
 */
internal fun WorkflowRunManifest.toRunSummary(sizeBytes: Long? = null): WorkflowRunSummary =
    WorkflowRunSummary(
        runId = runId,
        workflowId = workflowId,
        workflowName = workflowName,
        runPath = runPath,
        source = source,
        status = status,
        createdAt = createdAt,
        updatedAt = updatedAt,
        completedAt = completedAt,
        error = error,
        workerIdsWithItems = workerStates.filter { it.items != null }.map { it.workerId },
        sizeBytes = sizeBytes,
    )

/**
 * Every status other than CREATED and RUNNING counts as terminal.
 */
internal fun WorkflowRunStatus.isTerminal(): Boolean = this !in setOf(
    WorkflowRunStatus.CREATED,
    WorkflowRunStatus.RUNNING,
)

/**
 * A missing path gives 0, a file its length, and a directory the summed length of all nested
 * files.
 */
internal fun File.computeDirectorySize(): Long = when {
    !exists() -> 0L
    isFile -> length()
    else -> walkTopDown().filter(File::isFile).sumOf { it.length() }
}

/**
 * The summary goes to .ipek/run-summary.json under this directory.
 */
internal fun File.saveRunSummary(json: Json, summary: WorkflowRunSummary) {
    AtomicFileWriter.writeTextAtomically(
        File(File(this, ".ipek"), "run-summary.json"),
        json.encodeToString(WorkflowRunSummary.serializer(), summary),
    )
}
