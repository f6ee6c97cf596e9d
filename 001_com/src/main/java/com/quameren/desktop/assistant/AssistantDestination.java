/*
 * Lists three assistant destinations, each with a display label read through getLabel.
 */
package com.quameren.desktop.assistant;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AssistantDestination {
    WORKFLOW_MANAGER("Workflow Manager"),
    BUILDER("Builder"),
    SETTINGS("Settings");

    @NotNull
    private final String label;
    /**
     * Holds the constants as an EnumEntries list in declaration order, built once when the class
     * loads.
     */
    private static final EnumEntries<AssistantDestination> entries = EnumEntriesKt.enumEntries((Enum[]) values());

    AssistantDestination(String label) {
        this.label = label;
    }

    @NotNull
    public final String getLabel() {
        return this.label;
    }
}
