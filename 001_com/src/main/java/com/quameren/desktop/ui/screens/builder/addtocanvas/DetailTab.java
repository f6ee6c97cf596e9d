/*
 * Package-private set of four detail tabs, Readme, Overview, UI Preview and Code, each paired with
 * a fixed label string that getLabel returns unchanged.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

enum DetailTab {
    README("Readme"),
    OVERVIEW("Overview"),
    PREVIEW("UI Preview"),
    CODE("Code");

    private final String label;

    DetailTab(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public final String getLabel() {
        return label;
    }

    @NotNull
    public static EnumEntries<DetailTab> getEntries() {
        return ENTRIES;
    }

    /**
     * Built once from values() at class load, so every getEntries call returns the same list in
     * declaration order.
     */
    private static final EnumEntries<DetailTab> ENTRIES = EnumEntriesKt.enumEntries(values());
}
