/*
 * Lists five assistant modes, each storing a readable label.
 */
package com.quameren.desktop.assistant;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AssistantMode {
    GENERAL_HELP("General Help"),
    STATE_DIAGNOSIS("State Diagnosis"),
    WORKFLOW_PLANNING("Workflow Planning"),
    WORKER_IDEA("Worker Idea"),
    WORKER_BUILD_SESSION("Worker Build Session");

    @NotNull
    private final String label;
    /**
     * Holds the constants as an EnumEntries list, built once in declaration order.
     */
    private static final EnumEntries<AssistantMode> entries = EnumEntriesKt.enumEntries((Enum[]) values());

    /**
     * Each constant passes its label here once, when the enum class is initialized.
     */
    AssistantMode(String label) {
        this.label = label;
    }
}
