/*
 * Holds a table name with an optional owner, schema version, metadata flag and last-writer
 * details, serializable with kotlinx.serialization.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Every field except name has a default, so input without them decodes to null or false.
 */
@Serializable
data class IpekMcpDatastoreTable(
  val name: String,
  val owner: String? = null,
  val schemaVersion: Int? = null,
  val isIpekMetadata: Boolean = false,
  val lastWriterActorKind: String? = null,
  val lastWriterActorKey: String? = null,
  val lastWrittenAt: Long? = null,
)
