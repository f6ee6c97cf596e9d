/*
 * Bundles a version number, a description and SQL text, with allowDestructive defaulting to false.
 */
package com.quameren.workerplugin.sdk.datastore

data class DatastoreMigration(
    val version: Int,
    val description: String,
    val sql: String,
    val allowDestructive: Boolean = false
)
