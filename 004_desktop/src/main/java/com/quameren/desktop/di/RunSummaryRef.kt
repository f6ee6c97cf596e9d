/*
 * Forwards a project path to the run debug service for its latest run summary.
 */
package com.quameren.desktop.di

import com.quameren.desktop.mcp.IpekMcpRunDebugService
import com.quameren.desktop.mcp.IpekMcpRunSummary

/**
 * Wraps [IpekMcpRunDebugService.latestRunSummary] as a suspend function reference.
 */
private class RunSummaryRef(private val service: IpekMcpRunDebugService) {
    /**
     * A null result from the service is passed through unchanged.
     */
    suspend fun readLatestRunSummary(projectPath: String): IpekMcpRunSummary? =
        service.latestRunSummary(projectPath)
}
