/*
 * Reads one row's values by case-insensitive column name and converts them to strings, numbers,
 * booleans or bytes. Every typed getter goes through value, which needs exactly one matching
 * column, and byte arrays are copied before they are returned.
 */
package com.quameren.dashboard.sdk

/** One ordered relational row with a stable underlying column order. */
public class Row(
    public val columns: List<Column>,
    private val values: List<Any?>,
) {
    init {
        require(columns.size == values.size) { "Row needs one value per column" }
    }

    public val size: Int get() = values.size

    public fun get(index: Int): Any? = values[index]

    /**
     * Names that differ only by case, such as "Total" and "total", all match here, so value treats
     * that name as ambiguous.
     */
    public fun indexes(column: String): List<Int> =
        columns.filter { it.name.equals(column, ignoreCase = true) }.map(Column::index)

    public fun value(column: String): Any? {
        val matches = indexes(column)
        // Zero matches and several matches both throw IllegalArgumentException.
        require(matches.size == 1) {
            if (matches.isEmpty()) "No column named '$column'"
            else "Column '$column' is ambiguous"
        }
        return values[matches.single()]
    }

    public fun string(column: String): String? = when (val value = value(column)) {
        null -> null
        is String -> value
        is ByteArray -> String(value, Charsets.UTF_8)
        else -> value.toString()
    }

    /**
     * Strings are parsed with toLongOrNull, so "12.0" gives null while the Double 12.0 gives 12.
     */
    public fun long(column: String): Long? = when (val value = value(column)) {
        null -> null
        is Number -> value.toLong()
        is String -> value.toLongOrNull()
        else -> null
    }

    public fun double(column: String): Double? = when (val value = value(column)) {
        null -> null
        is Number -> value.toDouble()
        is String -> value.toDoubleOrNull()
        else -> null
    }

    /**
     * This reuses long, so the Double 0.5 truncates to 0 and gives false, while the text "yes"
     * gives null.
     */
    public fun boolean(column: String): Boolean? = long(column)?.let { it != 0L }

    /** Defensive copy. */
    public fun bytes(column: String): ByteArray? = when (val value = value(column)) {
        null -> null
        is ByteArray -> value.copyOf()
        is String -> value.toByteArray(Charsets.UTF_8)
        else -> null
    }

    /** Defensively copied values in column order. */
    public fun values(): List<Any?> = values.map { if (it is ByteArray) it.copyOf() else it }
}
