package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/** One applied datastore migration. */
@Serializable
data class IpekMcpDatastoreMigration(
  val version: Int,
  val description: String,
  val appliedAt: Long,
  val destructive: Boolean = false,
)
