/*
 * Two port directions, input and output, with valuesCopy returning a fresh array of both on each
 * call.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Direction of a canvas port.
 */
public enum PortDirection {
    INPUT, OUTPUT;

    private static final EnumEntries<PortDirection> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static PortDirection[] valuesCopy() {
        return values().clone();
    }
}
