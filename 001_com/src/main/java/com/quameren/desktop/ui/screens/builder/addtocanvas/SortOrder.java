/*
 * Offers three sort choices, by category, by name and by recent update, each tied to a fixed label
 * string; getEntries returns a single list, created at class load, in declaration order.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SortOrder {
    CATEGORY("Category"),
    NAME("Name"),
    RECENTLY_UPDATED("Recently updated");

    private final String label;

    SortOrder(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public final String getLabel() {
        return label;
    }

    @NotNull
    public static EnumEntries<SortOrder> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<SortOrder> ENTRIES = EnumEntriesKt.enumEntries(values());
}
