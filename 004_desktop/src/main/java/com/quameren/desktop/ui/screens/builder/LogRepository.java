/*
 * Declares per-workflow log access: a StateFlow of log state keyed by string, calls that clear
 * logs, select the active run and set tag filters, and queries that count or load entries.
 */
package com.quameren.desktop.ui.screens.builder;

import com.quameren.desktop.domain.logging.WorkflowLogsState;
import com.quameren.desktop.domain.logging.UiLogEntry;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LogRepository {
    @NotNull
    StateFlow<Map<String, WorkflowLogsState>> logsFlow();

    /**
     * runId is the only nullable parameter in the interface.
     */
    void clearLogs(@NotNull String workflowId, @Nullable String runId);

    void setActiveRun(@NotNull String workflowId, @NotNull String runId);

    void setTagFilter(@NotNull String workflowId, @NotNull Set<String> tags);

    long countEntries(@NotNull String workflowId, @NotNull String runId);

    @NotNull
    List<UiLogEntry> loadEntries(@NotNull String workflowId);
}
