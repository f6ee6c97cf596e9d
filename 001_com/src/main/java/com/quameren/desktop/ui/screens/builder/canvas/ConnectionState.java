/*
 * Four states of a connection gesture, from idle to marking a target valid or invalid.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ConnectionState { IDLE, ACTIVE_SOURCE, VALID_TARGET, INVALID_TARGET;

    private static final EnumEntries<ConnectionState> ENTRIES = EnumEntriesKt.enumEntries(values());
}
