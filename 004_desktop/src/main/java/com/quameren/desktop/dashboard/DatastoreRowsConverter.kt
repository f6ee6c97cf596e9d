/*
 * Converts a datastore query result into dashboard SDK rows and keeps its truncated flag.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.Column
import com.quameren.dashboard.sdk.Row
import com.quameren.dashboard.sdk.Rows
import com.quameren.workerplugin.sdk.datastore.DatastoreResult

fun toRows(result: DatastoreResult): Rows {
    val columns = result.columns.map { column ->
        Column(column.index, column.name, column.declaredType)
    }
    // Every row is built with the same converted column list, paired with its own values.
    val rows = result.rows.map { row -> Row(columns, row.values()) }
    return Rows(columns, rows, result.truncated)
}
