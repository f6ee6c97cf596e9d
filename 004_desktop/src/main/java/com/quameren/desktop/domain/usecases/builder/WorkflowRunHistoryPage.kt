/*
 * Holds one page of workflow run history, plus the total run count and whether older runs exist
 * beyond it.
 */
package com.quameren.desktop.domain.usecases.builder

public data class WorkflowRunHistoryPage(
    public val summaries: List<WorkflowRunSummary>,
    public val storageInfos: List<WorkflowRunStorageInfo>,
    public val unreadableRuns: Map<String, String>,
    public val totalRunCount: Int,
    public val hasOlderRuns: Boolean,
)
