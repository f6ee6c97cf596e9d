/*
 * Three table view modes, rows, schema and changes, with no labels; getEntries returns one list
 * built once from values().
 */
package com.quameren.desktop.ui.screens.workflow;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum TableView {
    ROWS,
    SCHEMA,
    CHANGES,
    ;

    private static final EnumEntries<TableView> ENTRIES = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<TableView> getEntries() {
        return ENTRIES;
    }
}
