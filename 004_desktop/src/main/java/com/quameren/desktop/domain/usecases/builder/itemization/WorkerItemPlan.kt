package com.quameren.desktop.domain.usecases.builder.itemization

import com.quameren.workerplugin.sdk.domain.ItemFailurePolicy

/**
 * The pre-flight forecast [ItemizedRunPlanner] gives for one per-item worker before a run starts:
 * how often it will run over which input, at what pace and limits, and the warnings to show. (The
 * item plan a run stores for its items is [com.quameren.desktop.domain.models.builder.WorkerItemPlan].)
 */
data class WorkerItemPlan(
    val workerId: String,
    val workerName: String,
    val iteratedInputPortId: String,
    val iteratedInputPortName: String,
    val itemCountCertainty: ItemKnowledge,
    /** Null while the count is known only at run time. */
    val itemCount: Int?,
    val exceedsBatchLimit: Boolean,
    val estimatedVolumeBytes: Long?,
    val concurrency: Int,
    val minimumStartIntervalMs: Long,
    val failurePolicy: ItemFailurePolicy,
    val maxItems: Int,
    val overallTimeoutSeconds: Long,
    /** More invocations than a run may start without the user's acknowledgement. */
    val highInvocationCount: Boolean,
    val warnings: List<String> = emptyList(),
) {
    /** A known count over "Max items": the run is blocked before anything executes. */
    fun exceedsLimit(): Boolean = exceedsBatchLimit

    /** The warning that tells of the exceeded limit, empty while the limit holds (it is listed first). */
    fun limitMessages(): List<String> = if (exceedsBatchLimit) warnings.take(1) else emptyList()

    /** The run needs the large fan-out acknowledged before it starts. */
    fun requiresLargeFanOut(): Boolean = highInvocationCount
}
