/*
 * Converts values between Kotlin and JDBC for the project datastore. bindParameters writes caller
 * values into a PreparedStatement, and readRows reads a ResultSet back as DatastoreColumn and
 * DatastoreRow lists. sizeOf and estimateBytes supply the byte counts used by both the batch
 * checks and the row budgets. Booleans and small integers are bound as Long and read back as Long,
 * so a value written as true comes back as 1L. normalizeValue runs on every cell before sizeOf, so
 * budgets measure the converted value.
 */
package com.quameren.desktop.datastore

import com.quameren.workerplugin.sdk.datastore.DatastoreColumn
import com.quameren.workerplugin.sdk.datastore.DatastoreRow
import java.math.BigDecimal
import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.Types

object DatastoreCodec {

    /** Binds values to a statement positionally, using typed setters. */
    fun bindParameters(statement: PreparedStatement, parameters: List<Any?>) {
        parameters.forEachIndexed { index, value ->
            val position = index + 1
            // Only null, String, ByteArray, Boolean and the built-in numeric types are bound; any
            // other type, such as BigDecimal or a date, goes to fail with SQL_NOT_ALLOWED.
            when (value) {
                // A null binds as SQL NULL through Types.NULL, whatever the target column's type.
                null -> statement.setNull(position, Types.NULL)
                is String -> statement.setString(position, value)
                is ByteArray -> statement.setBytes(position, value)
                is Boolean -> statement.setLong(position, if (value) 1L else 0L)
                is Long -> statement.setLong(position, value)
                is Int -> statement.setLong(position, value.toLong())
                is Short -> statement.setLong(position, value.toLong())
                is Byte -> statement.setLong(position, value.toLong())
                is Double -> statement.setDouble(position, value)
                // Goes through the decimal text so the bound Double matches the Float as written.
                is Float -> statement.setDouble(position, value.toString().toDouble())
                else -> fail(
                    code = ErrorCode.SQL_NOT_ALLOWED,
                    message = "Parameter $position has unsupported type ${value::class.simpleName}. " +
                        "Project DB accepts null, String, ByteArray, Boolean, and numeric types.",
                    details = listOf(
                        "Convert the value yourself — store timestamps as epoch millis (Long) and " +
                            "structured data as a JSON String.",
                    ),
                )
            }
        }
    }

    /** Cheap byte estimate for batch-input accounting. */
    fun estimateBytes(values: List<Any?>): Long {
        // Sums sizeOf over the list; an empty list gives 0, and ["ab", 5L, null] gives 2 + 8 + 0 =
        // 10.
        var total = 0L
        values.forEach { total += sizeOf(it) }
        return total
    }

    /**
     * Strings count their UTF-8 bytes, so "é" counts 2. Every Number counts 8 regardless of width,
     * a Boolean 1, null 0, and any other object a flat 8.
     */
    fun sizeOf(value: Any?): Long = when (value) {
        null -> 0L
        is String -> value.toByteArray(Charsets.UTF_8).size.toLong()
        is ByteArray -> value.size.toLong()
        is Boolean -> 1L
        is Number -> 8L
        else -> 8L
    }

    /**
     * The column index is zero-based while JDBC positions start at 1. The name falls back from
     * label to column name to column_N, and declaredType is null if the driver throws for the type
     * name.
     */
    fun readColumns(resultSet: ResultSet): List<DatastoreColumn> {
        val metadata = resultSet.metaData
        return (1..metadata.columnCount).map { position ->
            DatastoreColumn(
                index = position - 1,
                name = metadata.getColumnLabel(position) ?: metadata.getColumnName(position) ?: "column_$position",
                declaredType = runCatching { metadata.getColumnTypeName(position) }.getOrNull(),
            )
        }
    }

    /** Materializes a bounded row stream, enforcing per-cell and total byte budgets as it goes. */
    fun readRows(resultSet: ResultSet, limits: QueryLimits): MaterializedRows {
        val columns = readColumns(resultSet)
        val rows = ArrayList<DatastoreRow>()
        var returnedBytes = 0L
        var truncated = false

        // The cap is tested only after next() finds a row, so truncated is set just when a row
        // beyond the cap exists: with maxRows 2, a third row marks truncation, while exactly two
        // rows do not.
        while (resultSet.next()) {
            if (rows.size >= limits.maxRows) {
                truncated = true
                break
            }
            val values = ArrayList<Any?>(columns.size)
            columns.forEachIndexed { index, _ ->
                val value = normalizeValue(resultSet.getObject(index + 1))
                // Size is taken after normalization, so a driver Boolean counts as an 8-byte Long.
                val cellBytes = sizeOf(value)
                if (cellBytes > limits.maxCellBytes) {
                    fail(
                        code = ErrorCode.LIMIT_EXCEEDED,
                        message = "Column '${columns[index].name}' holds $cellBytes bytes, over the " +
                            "${limits.maxCellBytes}-byte per-cell limit for this surface.",
                        details = listOf(
                            "Select a summary such as length(col) or substr(col, 1, 200) instead.",
                            "Export the table to retrieve full values.",
                            "Project DB is for coordination state; store large payloads as files " +
                                "and keep their path and hash in the table.",
                        ),
                    )
                }
                // The running total spans all rows and is checked after each cell, so the budget
                // can be reached partway through a row.
                returnedBytes += cellBytes
                if (returnedBytes > limits.maxReturnedBytes) {
                    fail(
                        code = ErrorCode.LIMIT_EXCEEDED,
                        message = "Result exceeded the ${limits.maxReturnedBytes}-byte budget for this surface.",
                        details = listOf(
                            "Narrow the SELECT list, add a WHERE clause, or lower maxRows.",
                            "Use forEachRow to stream a large registry instead of materializing it.",
                        ),
                    )
                }
                values.add(value)
            }
            rows.add(DatastoreRow(columns, values))
        }

        return MaterializedRows(columns, rows, truncated, returnedBytes)
    }

    /**
     * Maps driver values onto the types this runtime models. Anything else is stringified so a
     * value this runtime does not model still crosses the boundary instead of throwing mid-stream.
     */
    fun normalizeValue(value: Any?): Any? = when (value) {
        // Long passes unchanged, and Int, Short and Byte widen to Long. Float, Double and
        // BigDecimal become Double, and other Number types such as BigInteger become their
        // toString text.
        null -> null
        is String -> value
        is ByteArray -> value
        is Number -> when (value) {
            is Long -> value
            is Double, is Float -> value.toDouble()
            is BigDecimal -> value.toDouble()
            is Int, is Short, is Byte -> value.toLong()
            else -> value.toString()
        }
        is Boolean -> if (value) 1L else 0L
        else -> value.toString()
    }

    data class MaterializedRows(
        val columns: List<DatastoreColumn>,
        val rows: List<DatastoreRow>,
        val truncated: Boolean,
        val returnedBytes: Long,
    )
}
