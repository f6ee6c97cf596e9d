/*
 * Defines five placement choices, AUTO plus four sides, as plain constants without data.
 */
package com.quameren.desktop.ui.tour;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum TooltipPlacement {
    AUTO,
    TOP,
    BOTTOM,
    LEFT,
    RIGHT;

    private static final EnumEntries<TooltipPlacement> entries = EnumEntriesKt.enumEntries(values());
}
