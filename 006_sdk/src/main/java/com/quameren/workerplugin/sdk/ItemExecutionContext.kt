/*
 * Holds the identifying values for one item of a run; attempt is 1 unless the caller passes
 * another value.
 */
package com.quameren.workerplugin.sdk

data class ItemExecutionContext(
    val id: String,
    val index: Int,
    val count: Int,
    val key: String,
    val sourceKey: String,
    val sourcePath: String,
    val inputFingerprint: String,
    val executionKey: String,
    val attempt: Int = 1
)
