/*
 * Package-private enum of the states an overview step can be in, each with a display label.
 * REQUIRED and BY_AI share the label "Not done", so the label alone cannot tell them apart.
 */
package com.quameren.desktop.ui.screens.overview;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

enum StepStatus {
    DONE("Done"),
    CURRENT("Current step"),
    REQUIRED("Not done"),
    BY_AI("Not done"),
    OPTIONAL("Optional");

    @NotNull
    private final String label;
    private static final EnumEntries<StepStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

    StepStatus(String label) {
        this.label = label;
    }

    @NotNull
    public final String getLabel() {
        return label;
    }

    /**
     * Each call hands out a new array, so callers cannot change the constants through it.
     */
    public static StepStatus[] valuesCopy() {
        return values().clone();
    }
}
