/*
 * Immutable value for a titled table: column headers plus rows of string cells.
 */
package com.quameren.desktop.dashboard

data class DashboardStaticTable(
    val title: String,
    val columns: List<String>,
    val rows: List<List<String>>,
)
