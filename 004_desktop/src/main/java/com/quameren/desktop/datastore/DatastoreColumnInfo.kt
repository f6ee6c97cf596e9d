/*
 * Describes one column: its position, name, declared type, not-null flag, default and key
 * position.
 */
package com.quameren.desktop.datastore

data class DatastoreColumnInfo(
    val position: Int,
    val name: String,
    val declaredType: String?,
    val notNull: Boolean,
    val defaultValue: String?,
    val primaryKeyPosition: Int?,
)
