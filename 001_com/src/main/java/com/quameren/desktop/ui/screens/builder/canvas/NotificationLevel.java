/*
 * Three notification levels, with valuesCopy handing each caller a fresh array of the constants in
 * declaration order.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum NotificationLevel {
    Error, Info, Success;

    private static final EnumEntries<NotificationLevel> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static NotificationLevel[] valuesCopy() {
        return values().clone();
    }
}
