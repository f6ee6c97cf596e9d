/*
 * Package-private enum choosing between a SNAPSHOT action and a PUBLISH action; valuesCopy returns
 * a new array holding both.
 */
package com.quameren.desktop.ui.screens.dashboard;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

enum PublishAction {
    SNAPSHOT,
    PUBLISH;

    private static final EnumEntries<PublishAction> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static PublishAction[] valuesCopy() {
        return values().clone();
    }
}
