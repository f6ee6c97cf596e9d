/*
 * Maps each failure kind to the fixed lowercase string carried by a DatastoreException, so callers
 * can branch on a stable value instead of on message text. Each constant holds exactly one string,
 * and the shown code never reads the string back. Adding a constant only adds a new string.
 * Renaming a string changes the value callers see.
 */
package com.quameren.desktop.datastore

/**
 * Stable, machine-readable failure identifiers.
 */
enum class ErrorCode(val code: String) {
    UNAVAILABLE("unavailable"),
    UNDECLARED_CAPABILITY("undeclared_capability"),
    WAL_UNAVAILABLE("wal_unavailable"),
    UNSAFE_SQLITE_RUNTIME("unsafe_sqlite_runtime"),
    CONNECTION_PRAGMA_MISMATCH("connection_pragma_mismatch"),
    INVALID_STORE_PATH("invalid_store_path"),
    STORE_NOT_INITIALIZED("store_not_initialized"),
    SQL_NOT_ALLOWED("sql_not_allowed"),
    MULTIPLE_STATEMENTS("multiple_statements"),
    RESERVED_OBJECT("reserved_object"),
    SCHEMA_CHANGED_DURING_WRITE("schema_changed_during_write"),
    SCHEMA_OWNER_CONFLICT("schema_owner_conflict"),
    MIGRATION_CHANGED("migration_changed"),
    MIGRATION_GAP("migration_gap"),
    MIGRATION_INVALID("migration_invalid"),
    OWNER_RESET_BLOCKED("owner_reset_blocked"),
    BATCH_FAILED("batch_failed"),
    LIMIT_EXCEEDED("limit_exceeded"),
    DEADLINE_EXCEEDED("deadline_exceeded"),
    CANCELLED("cancelled"),
    BUSY("busy"),
    CONSTRAINT_VIOLATION("constraint_violation"),
    PREVIEW_REQUIRED("preview_required"),
    DATA_REVISION_CONFLICT("data_revision_conflict"),
    PLAN_TOKEN_INVALID("plan_token_invalid"),
    /**
     * The string here is not simply the lowercased constant name, so the name cannot be used to
     * build the code.
     */
    SNAPSHOT_FAILED("datastore_snapshot_failed"),
    INTEGRITY_CHECK_FAILED("integrity_check_failed"),
    STORE_READ_ONLY("store_read_only"),
    UNSUPPORTED_FORMAT_VERSION("unsupported_format_version"),
    AMBIGUOUS_COLUMN("ambiguous_column"),
    KV_INVALID("kv_invalid"),
    INSUFFICIENT_SPACE("insufficient_space"),
    NO_SUCH_TABLE("no_such_table"),
    NO_SUCH_COLUMN("no_such_column"),
    SQL_ERROR("sql_error"),
    INTERNAL("internal"),
    ;

    companion object {
        /**
         * associateBy keeps the last entry for a repeated key, so two constants sharing a string
         * would make lookup return only the later one. Every string is distinct as listed.
         */
        private val byCode: Map<String, ErrorCode> = entries.associateBy { it.code }
    }
}
