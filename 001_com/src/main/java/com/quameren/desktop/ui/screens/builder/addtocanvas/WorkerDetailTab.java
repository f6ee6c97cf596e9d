/*
 * Package-private set of five worker detail tabs, from Readme through Setup, each with a fixed
 * label string; getEntries returns one list made once from values(), keeping declaration order.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

enum WorkerDetailTab {
    README("Readme"),
    OVERVIEW("Overview"),
    GRAPH("Graph"),
    DEPENDENCIES("Dependencies"),
    SETUP("Setup");

    private final String label;

    WorkerDetailTab(@NotNull String label) {
        this.label = label;
    }

    @NotNull
    public final String getLabel() {
        return label;
    }

    @NotNull
    public static EnumEntries<WorkerDetailTab> getEntries() {
        return ENTRIES;
    }

    private static final EnumEntries<WorkerDetailTab> ENTRIES = EnumEntriesKt.enumEntries(values());
}
