/*
 * Declares the log operations the workflow screens use: a StateFlow of LogBucket maps keyed by
 * string, and calls to clear, count, load, rename and delete, each keyed by a workflow id.
 */
package com.quameren.desktop.ui.screens.workflow;

import com.quameren.desktop.domain.logging.LogBucket;
import com.quameren.desktop.domain.logging.UiLogEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Log operations used by the workflow screens.
 */
public interface LogStore {
    @NotNull
    StateFlow<Map<String, LogBucket>> observeLogs();

    /**
     * selectedRunId is nullable, so callers may clear without naming a run.
     */
    void clearLogs(@NotNull String workflowId,
        @Nullable String selectedRunId);

    /**
     * Counts by both workflow id and run id, and returns a long.
     */
    long countLogs(@NotNull String workflowId,
        @NotNull String runId);

    @NotNull
    List<UiLogEntry> loadLogs(@NotNull String workflowId);

    void renameRun(@NotNull String workflowId,
        @NotNull String name);

    void deleteRuns(@NotNull String workflowId,
        @NotNull Set<String> historyIds);
}
