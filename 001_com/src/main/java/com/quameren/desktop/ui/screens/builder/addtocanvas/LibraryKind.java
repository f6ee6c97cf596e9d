/*
 * Names the two library kinds, Workers and Workflows, each holding a fixed label string;
 * getEntries returns one list, built once from values(), in declaration order.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum LibraryKind {
    WORKERS("Workers"),
    WORKFLOWS("Workflows");

    private final String label;

    LibraryKind(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public final String getLabel() {
        return label;
    }

    @NotNull
    public static EnumEntries<LibraryKind> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<LibraryKind> ENTRIES = EnumEntriesKt.enumEntries(values());
}
