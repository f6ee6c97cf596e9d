/*
 * Builds plan recording summaries from a repository over the given storage as a suspend job,
 * returning an empty list if building throws.
 */
package com.quameren.desktop.plan

import kotlinx.coroutines.CoroutineScope

internal class LoadPlanItemsJob(private val storage: PlanStorage) : suspend (CoroutineScope) -> List<PlanRecordingSummary> {
    override suspend fun invoke(scope: CoroutineScope): List<PlanRecordingSummary> {
        return runCatching {
            PlanRecordingIndex.buildSummaries(repository = RecordingRepository(storage))
        }.getOrDefault(emptyList())
    }
}
