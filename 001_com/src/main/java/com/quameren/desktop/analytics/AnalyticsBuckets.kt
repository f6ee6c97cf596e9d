package com.quameren.desktop.analytics

import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin
import java.io.File

/**
 * The bucket and attribute helpers of AnalyticsAttributesKt under the names callers use.
 * A Long is a duration in milliseconds, an Int a count.
 */
object AnalyticsBuckets {
    fun bucket(durationMs: Long): String = durationBucket(durationMs)
    fun bucket(count: Int): String = itemCountBucket(count)
    fun of(durationMs: Long): String = durationBucket(durationMs)
    fun of(count: Int): String = itemCountBucket(count)
    fun of(workflow: Workflow): Map<String, Any?> = workflowAttributes(workflow)
    fun bucketOf(count: Int): String = itemCountBucket(count)
    fun forCount(count: Int): String = itemCountBucket(count)
    fun duration(durationMs: Long): String = durationBucket(durationMs)
    fun durationBucket(durationMs: Long): String = com.quameren.desktop.analytics.durationBucket(durationMs)
    fun fileSizeBucket(bytes: Long): String = com.quameren.desktop.analytics.fileSizeBucket(bytes)
    fun charsBucket(length: Int): String = recordCountBucket(length)
    fun lengthBucket(length: Int): String = recordCountBucket(length)
    fun forFile(file: File): Map<String, Any?> = fileAttributes(file)
    fun forWorkflow(workflow: Workflow): Map<String, Any?> = workflowAttributes(workflow)
    fun forWorkflow(workflow: Workflow, runId: String?): Map<String, Any?> =
        workflowAttributes(workflow) + listOfNotNull(runId?.let { AnalyticsKey.WORKFLOW_RUN_ID.key to it })
    fun workflowBuckets(workflow: Workflow): Map<String, Any?> = workflowAttributes(workflow)
    fun workflowDimensions(workflow: Workflow): Map<String, Any?> = workflowAttributes(workflow)
    fun workflowStructure(workflow: Workflow): Map<String, Any?> = workflowSummaryAttributes(workflow)
    fun workerProperties(workflow: Workflow, workerId: String): Map<String, Any?> = workerAttributes(workflow, workerId)
    fun forWorker(workflow: Workflow, workerId: String): Map<String, Any?> = workerAttributes(workflow, workerId)
    fun contextFor(workflow: Workflow, workerId: String): Map<String, Any?> =
        workflowAttributes(workflow) + workerAttributes(workflow, workerId)
    fun workerDimensions(workerType: WorkerType, source: String): Map<String, Any?> = workerTypeAttributes(workerType, source)
    fun pluginProperties(plugin: LoadedWorkerPlugin, source: String): Map<String, Any?> = loadedPluginAttributes(plugin, source)
}
