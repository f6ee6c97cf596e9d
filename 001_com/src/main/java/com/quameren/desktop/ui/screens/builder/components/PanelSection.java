/*
 * Enum naming the builder screen's three panel sections; valuesCopy returns a new array in
 * declaration order and leaves the constants untouched.
 */
package com.quameren.desktop.ui.screens.builder.components;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PanelSection {
    WORKERS,
    CANVAS,
    EXECUTION_LOGS;

    private static final EnumEntries<PanelSection> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static PanelSection[] valuesCopy() {
        return values().clone();
    }
}
