/*
 * Four connection states, from switched off through not connected to idle and active; valuesCopy
 * returns a fresh array on each call.
 */
package com.quameren.desktop.ui.navigation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConnectionStatus {
    OFF,
    NOT_CONNECTED,
    IDLE,
    ACTIVE;

    private static final EnumEntries<ConnectionStatus> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static ConnectionStatus[] valuesCopy() {
        return values().clone();
    }
}
