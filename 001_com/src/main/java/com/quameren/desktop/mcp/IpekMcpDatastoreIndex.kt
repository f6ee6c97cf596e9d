package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/** An index in a datastore's schema. */
@Serializable
data class IpekMcpDatastoreIndex(
  val name: String,
  val unique: Boolean = false,
  val columns: List<String> = emptyList(),
)
