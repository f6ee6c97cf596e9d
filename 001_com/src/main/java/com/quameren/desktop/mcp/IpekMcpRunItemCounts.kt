/*
 * Holds per-status counts of run items, encodable through kotlinx.serialization.
 */
package com.quameren.desktop.mcp

import kotlinx.serialization.Serializable

/**
 * Property names become the serialized keys, so renaming one changes the encoded form.
 */
@Serializable
data class IpekMcpRunItemCounts(
  val total: Int,
  val pending: Int,
  val running: Int,
  val succeeded: Int,
  val failed: Int,
  val cancelled: Int,
  val notRun: Int,
  val interrupted: Int,
  val reused: Int,
)
