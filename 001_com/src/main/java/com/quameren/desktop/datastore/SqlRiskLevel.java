/*
 * Categories of risky SQL writes. Each constant carries a one-sentence description of its effect,
 * read through getDescription.
 */
package com.quameren.desktop.datastore;

import org.jetbrains.annotations.NotNull;

public enum SqlRiskLevel {
    DROP_TABLE("Drops a table and every row in it."),
    ALTER_DROP_COLUMN("Removes a column and its values."),
    ALTER_RENAME("Renames a table or column, which breaks SQL that referenced the old name."),
    FULL_TABLE_UPDATE("Top-level UPDATE with no WHERE clause: rewrites every row."),
    FULL_TABLE_DELETE("Top-level DELETE with no WHERE clause: removes every row."),
    /**
     * UNCLASSIFIED_WRITE is the catch-all, and its description states that such writes are treated
     * as high-risk.
     */
    UNCLASSIFIED_WRITE("Write statement Norvik could not classify; treated as high-risk.");

    @NotNull
    private final String description;

    SqlRiskLevel(String description) {
        this.description = description;
    }

    @NotNull
    public final String getDescription() {
        return this.description;
    }
}
