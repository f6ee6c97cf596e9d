/*
 * Holds an index's name, its ordered column list, and whether it is unique or partial.
 */
package com.quameren.desktop.datastore

data class DatastoreIndexInfo(
    val name: String,
    val unique: Boolean,
    val columns: List<String>,
    val partial: Boolean,
)
