/*
 * Lifecycle contract for starting and stopping the MCP server.
 */
package com.quameren.desktop.mcp

interface IpekMcpServerHandle {
    fun start()
    fun stop()
}
