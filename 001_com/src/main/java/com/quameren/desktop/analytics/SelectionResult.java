/*
 * Four outcome values for a selection: one success case and three distinct failure causes.
 */
package com.quameren.desktop.analytics;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SelectionResult {
    SELECTED,
    EVALUATOR_FAILED,
    SOURCE_UNAVAILABLE,
    VALIDATION_FAILED;

    private static final EnumEntries<SelectionResult> ENTRIES = EnumEntriesKt.enumEntries(values());
}
