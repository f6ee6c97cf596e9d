/*
 * Immutable value record whose equality covers all nine fields, including createdAt; configJson is
 * kept as an unparsed string.
 */
package com.quameren.desktop.database

data class WorkerTemplate(
    val id: String,
    val templateName: String,
    val workerTypeId: String,
    val displayName: String?,
    val configJson: String,
    val workerPluginId: String?,
    val workerVersion: Long?,
    val schemaHash: String?,
    val createdAt: Long
)
