/*
 * Wraps a column name tagged as text, numeric or time; every construction passes the init check,
 * so an invalid name fails at creation.
 */
package com.quameren.dashboard.sdk

sealed class CollectionField private constructor(val column: String) {
    class Text(column: String) : CollectionField(column)
    class Numeric(column: String) : CollectionField(column)
    class Time(column: String) : CollectionField(column)

    companion object {
        fun text(column: String) = Text(column)
        fun number(column: String) = Numeric(column)
        fun instant(column: String) = Time(column)

        /**
         * For example, "created_at" matches, while "1col" or a 65-character name fails.
         */
        private val COLUMN = Regex("[A-Za-z_][A-Za-z0-9_]{0,63}")
    }

    init {
        require(COLUMN.matches(column)) {
            "Collection field '$column' must be a bounded column name"
        }
    }
}
