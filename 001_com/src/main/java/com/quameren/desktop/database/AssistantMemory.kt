/*
 * Immutable key-value record that also carries creation and update timestamps.
 */
package com.quameren.desktop.database

data class AssistantMemory(
    val id: String,
    val key: String,
    val value_: String,
    val createdAt: Long,
    val updatedAt: Long
)
