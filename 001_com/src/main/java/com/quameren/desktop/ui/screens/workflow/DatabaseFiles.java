/*
 * Holds fixed sets of file names for the project database and the datastore database, each with
 * the main .db name plus its -wal and -shm companion names.
 */
package com.quameren.desktop.ui.screens.workflow;

import java.util.Set;

import kotlin.collections.SetsKt;

import org.jetbrains.annotations.NotNull;

public final class DatabaseFiles {
    @NotNull
    private static final Set<String> PROJECT_DB_FILES = SetsKt.setOf(
        "project.db",
        "project.db-wal",
        "project.db-shm"
    );

    /**
     * Returns a raw Set, so callers lose the String element type unless they cast.
     */
    public static Set getProjectDbFiles() {
        return PROJECT_DB_FILES;
    }

    @NotNull
    private static final Set<String> DATASTORE_DB_FILES = SetsKt.setOf(
        "datastore.db",
        "datastore.db-wal",
        "datastore.db-shm"
    );

    public static Set getDatastoreDbFiles() {
        return DATASTORE_DB_FILES;
    }
}
