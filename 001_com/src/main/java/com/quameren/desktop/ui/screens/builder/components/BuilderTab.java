/*
 * Enum of the builder screen's tabs, each holding the label shown to the user; getEntries exposes
 * the constants in declaration order.
 */
package com.quameren.desktop.ui.screens.builder.components;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum BuilderTab {
    WORKFLOW("Worker"),
    CANVAS("Canvas"),
    EXECUTION_LOGS("Execution Logs");

    @NotNull
    private final String label;
    /**
     * Built once when the class loads, from values() in declaration order, and shared by every
     * getEntries caller.
     */
    private static final EnumEntries<BuilderTab> ENTRIES = EnumEntriesKt.enumEntries(values());

    BuilderTab(String label) {
        this.label = label;
    }

    @NotNull
    public final String getLabel() {
        return label;
    }

    /**
     * Returns a new array on each call, so changes to it never reach the enum or other callers.
     */
    public static BuilderTab[] valuesCopy() {
        return values().clone();
    }

    @NotNull
    public static EnumEntries<BuilderTab> getEntries() {
        return ENTRIES;
    }
}
