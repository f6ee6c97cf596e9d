/*
 * Two severity levels for canvas issues, with valuesCopy returning a fresh array of them.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/** Severity of a canvas issue. */
public enum IssueSeverity {
    WARNING, ERROR;

    private static final EnumEntries<IssueSeverity> ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Cloned, so callers get their own array.
     */
    public static IssueSeverity[] valuesCopy() {
        return values().clone();
    }
}
