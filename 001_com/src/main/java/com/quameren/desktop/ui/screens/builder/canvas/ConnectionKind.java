/*
 * Two kinds of canvas connection, each carrying a human-readable description, plus accessors for
 * the constants.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

enum ConnectionKind {
    STATIC_SOURCE("File/folder to a worker's input port"),
    WORKER_OUTPUT("Worker output to another worker input");

    @NotNull
    private final String description;
    /**
     * Built once at class load from values() and handed out unchanged by getEntries.
     */
    private static final EnumEntries<ConnectionKind> ENTRIES = EnumEntriesKt.enumEntries(values());

    ConnectionKind(String description) {
        this.description = description;
    }

    @NotNull
    public final String getDescription() {
        return this.description;
    }

    /**
     * Clones values(), giving each caller its own array to modify.
     */
    public static ConnectionKind[] valuesCopy() {
        return values().clone();
    }

    @NotNull
    public static EnumEntries<ConnectionKind> getEntries() {
        return ENTRIES;
    }
}
