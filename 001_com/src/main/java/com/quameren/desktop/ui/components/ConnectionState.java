/*
 * Defines four connection states as bare constants, ordered OFF through ACTIVE, so ordinals follow
 * declaration.
 */
package com.quameren.desktop.ui.components;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConnectionState {
    OFF, NOT_CONNECTED, IDLE, ACTIVE;

    private static final EnumEntries<ConnectionState> entries = EnumEntriesKt.enumEntries(values());
}
