/*
 * Defines three shape kinds as plain constants carrying no data or behaviour.
 */
package com.quameren.desktop.ui.tour;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ShapeKind {
    RECTANGLE,
    ROUNDED_RECT,
    CIRCLE;

    private static final EnumEntries<ShapeKind> entries = EnumEntriesKt.enumEntries(values());
}
