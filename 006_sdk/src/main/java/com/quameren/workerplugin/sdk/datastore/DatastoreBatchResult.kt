/*
 * Pairs a count of applied parameter sets with a Long total of affected rows.
 */
package com.quameren.workerplugin.sdk.datastore

data class DatastoreBatchResult(
    val parameterSetsApplied: Int,
    val rowsAffected: Long
)
