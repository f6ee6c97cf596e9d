/*
 * Holds a single text string as an immutable data value.
 */
package com.quameren.desktop.mcp

data class IpekMcpWorkflowResourceResult(
  val text: String,
)
