package com.quameren.desktop.datastore

/**
 * SQL identifier quoting and table-name validation.
 */
object SqlIdentifiers {

    /** Quotes an identifier for SQL by doubling any embedded double-quote characters. */
    fun quoteIdentifier(name: String): String {
        // Empty names and names containing NUL are rejected before any quoting.
        if (name.isEmpty()) {
            fail(ErrorCode.SQL_NOT_ALLOWED, "An identifier cannot be empty.")
        }
        if (name.contains('\u0000')) {
            fail(ErrorCode.SQL_NOT_ALLOWED, "Identifiers may not contain NUL characters.")
        }
        // Embedded quotes are doubled, so a"b becomes "a""b" and the name cannot end the quoted
        // identifier early.
        return '"' + name.replace("\"", "\"\"") + '"'
    }

    /**
     * Rejects blank table names and, unless [allowReserved] is set, reserved table names.
     */
    fun validateTableName(name: String, allowReserved: Boolean) {
        // isBlank also rejects whitespace-only names, which quoteIdentifier alone would accept.
        if (name.isBlank()) {
            fail(ErrorCode.SQL_NOT_ALLOWED, "A table name cannot be blank.")
        }
        if (!allowReserved && SqlStatementGuard.isReservedName(name)) {
            fail(ErrorCode.RESERVED_OBJECT, "'$name' is reserved for Lumora.")
        }
    }
}
