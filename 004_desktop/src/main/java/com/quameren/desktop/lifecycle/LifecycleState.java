/*
 * Names the six phases of the desktop app's lifecycle, from STARTING through resident visible or
 * hidden, quitting and TERMINATED.
 */
package com.quameren.desktop.lifecycle;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum LifecycleState {
    STARTING,
    RESIDENT_VISIBLE,
    RESIDENT_HIDDEN,
    QUIT_REQUESTED,
    DRAINING_OR_CANCELLING,
    TERMINATED;

    private static final EnumEntries<LifecycleState> ENTRIES = EnumEntriesKt.enumEntries(values());
}
