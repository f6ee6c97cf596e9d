/*
 * Enum of five run states, RUNNING, SUCCEEDED, PARTIAL_SUCCESS, FAILED and CANCELLED; valuesCopy
 * returns a new array in declaration order.
 */
package com.quameren.desktop.ui.screens.builder.components;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RunStatus {
    RUNNING,
    SUCCEEDED,
    PARTIAL_SUCCESS,
    FAILED,
    CANCELLED;

    private static final EnumEntries<RunStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static RunStatus[] valuesCopy() {
        return values().clone();
    }
}
