/*
 * Immutable value pairing an int limit with a boolean flag; the record's equals compares both
 * fields.
 */
package com.quameren.desktop.ui.screens.workflow;

import org.jetbrains.annotations.NotNull;

public final record HistoryRefreshRequest(
    int loadedLimit,
    boolean selectLatestCanvasRun
) {
    @Override
    @NotNull
    public String toString() {
        return "HistoryRefreshRequest(loadedLimit=" + loadedLimit + ", selectLatestCanvasRun=" + selectLatestCanvasRun + ")";
    }

    @Override
    public int hashCode() {
        // Combines the two field hashes to stay consistent with equals; for example, limit 2 with
        // true gives 2*31 + 1231 = 1293.
        return Integer.hashCode(loadedLimit) * 31 + Boolean.hashCode(selectLatestCanvasRun);
    }
}
