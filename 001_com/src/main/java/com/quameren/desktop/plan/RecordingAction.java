/*
 * Defines four action constants with no data, plus a private entries list built from values().
 */
package com.quameren.desktop.plan;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum RecordingAction {
    RECORDINGS_SCREEN,
    MINIMIZE_APP,
    RESTORE_APP,
    RECORDING_READY;

    private static final EnumEntries<RecordingAction> entries = EnumEntriesKt.enumEntries(values());
}
