/*
 * Describes one column by index and name; declaredType stays null unless the caller supplies it.
 */
package com.quameren.workerplugin.sdk.datastore

data class DatastoreColumn(
    val index: Int,
    val name: String,
    val declaredType: String? = null
)
