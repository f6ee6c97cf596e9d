/*
 * Names one table in a reset preview; a null rowCount marks a table whose rows were not counted.
 */
package com.quameren.desktop.datastore

data class DatastoreOwnerResetTable(
    val name: String,
    val rowCount: Long?,
)
