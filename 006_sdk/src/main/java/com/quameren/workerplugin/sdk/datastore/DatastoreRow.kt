package com.quameren.workerplugin.sdk.datastore

/**
 * One result row. The typed extractors coerce leniently between the types a value may arrive as,
 * e.g. a number given as a string.
 */
class DatastoreRow(
    val columns: List<DatastoreColumn>,
    private val values: List<Any?>,
) {
    /**
     * Every column needs a cell, so a row never holds more or fewer values than its columns.
     */
    init {
        if (columns.size != values.size) {
            throw IllegalArgumentException(
                "DatastoreRow needs one value per column (${columns.size} columns, ${values.size} values)"
            )
        }
    }

    val size: Int get() = values.size

    /** Raw access by column index. */
    operator fun get(index: Int): Any? = values[index]

    /**
     * The indexes of the columns named [column], compared case-insensitively; more than one when
     * the name is ambiguous.
     */
    fun indexes(column: String): List<Int> =
        columns.filter { it.name.equals(column, ignoreCase = true) }.map { it.index }

    /**
     * Throws column_not_found when nothing matches, and ambiguous_column when several columns
     * match, e.g. 'id' and 'ID'.
     */
    fun value(column: String): Any? {
        val matches = indexes(column)
        return when {
            matches.isEmpty() -> throw ProjectDatastoreException(
                "column_not_found",
                "No column named '$column'. Available: ${columns.joinToString { it.name }}"
            )
            matches.size > 1 -> throw ProjectDatastoreException(
                "ambiguous_column",
                "Column '$column' appears ${matches.size} times at indexes $matches. " +
                    "Use an alias in the SELECT, or read it by index."
            )
            else -> values[matches.single()]
        }
    }

    fun isNull(column: String): Boolean = value(column) == null

    fun string(column: String): String? = when (val v = value(column)) {
        null -> null
        is String -> v
        is ByteArray -> v.toString(Charsets.UTF_8)
        else -> v.toString()
    }

    /**
     * A decimal string such as "1.5" gives null, while a Double 1.5 is truncated to 1.
     */
    fun long(column: String): Long? = when (val v = value(column)) {
        null -> null
        is Long -> v
        is Int -> v.toLong()
        is Number -> v.toLong()
        is String -> v.toLongOrNull()
        else -> null
    }

    fun double(column: String): Double? = when (val v = value(column)) {
        null -> null
        is Double -> v
        is Number -> v.toDouble()
        is String -> v.toDoubleOrNull()
        else -> null
    }

    /**
     * Any nonzero integer is true; the string "true" gives null because it is read through long.
     */
    fun boolean(column: String): Boolean? = long(column)?.let { it != 0L }

    /**
     * Numbers give null here rather than the bytes of their text.
     */
    fun bytes(column: String): ByteArray? = when (val v = value(column)) {
        null -> null
        is ByteArray -> v
        is String -> v.toByteArray(Charsets.UTF_8)
        else -> null
    }

    /** Every cell in column order. */
    fun values(): List<Any?> = values

    override fun toString(): String = "DatastoreRow(${columns.size} columns)"
}
