/*
 * Lists five plan events: the plan and recordings screens, minimizing and restoring the app, and a
 * recording becoming ready.
 */
package com.quameren.desktop.plan;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum PlanEvent {
    PLAN_SCREEN,
    RECORDINGS_SCREEN,
    MINIMIZE_APP,
    RESTORE_APP,
    RECORDING_READY;

    private static final EnumEntries<PlanEvent> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static PlanEvent[] valuesCopy() {
        return values().clone();
    }
}
