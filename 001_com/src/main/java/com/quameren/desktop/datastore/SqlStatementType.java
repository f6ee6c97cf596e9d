/*
 * Lists kinds of SQL statement, with UNKNOWN as the last constant, and adds two predicates that
 * group some of the kinds.
 */
package com.quameren.desktop.datastore;

public enum SqlStatementType {
    SELECT,
    INSERT,
    UPDATE,
    DELETE,
    REPLACE,
    CREATE_TABLE,
    CREATE_INDEX,
    ALTER_TABLE,
    DROP_TABLE,
    DROP_INDEX,
    CREATE_TRIGGER,
    CREATE_VIEW,
    CREATE_VIRTUAL_TABLE,
    DROP_TRIGGER,
    DROP_VIEW,
    EXPLAIN,
    PRAGMA,
    ATTACH,
    DETACH,
    VACUUM,
    ANALYZE,
    REINDEX,
    TRANSACTION_CONTROL,
    SAVEPOINT,
    UNKNOWN;

    /**
     * Only INSERT, UPDATE, DELETE and REPLACE count as data-modifying; every DDL kind returns
     * false.
     */
    public final boolean isDataModifying() {
        return this == INSERT || this == UPDATE || this == DELETE || this == REPLACE;
    }

    /**
     * Only table and index create, alter and drop count as schema changes; trigger, view and
     * virtual-table statements return false here.
     */
    public final boolean isSchemaChange() {
        return this == CREATE_TABLE || this == CREATE_INDEX || this == ALTER_TABLE || this == DROP_TABLE || this == DROP_INDEX;
    }
}
