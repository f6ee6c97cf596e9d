/*
 * Carries an error code, a message and a list of suggested next actions.
 */
package com.quameren.desktop.datastore

data class DatastoreReadOnlyBlock(
    val code: ErrorCode,
    val message: String,
    val nextActions: List<String>,
)
