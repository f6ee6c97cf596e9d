/*
 * Forwards a project directory to the datastore service and returns its summary unchanged, so
 * callers can hold it as one suspend call.
 */
package com.quameren.desktop.di

import com.quameren.desktop.mcp.IpekMcpDatastoreSummary
import com.quameren.desktop.mcp.IpekMcpProjectDatastoreService
import java.io.File

/**
 * Wraps [IpekMcpProjectDatastoreService.projectDataSummary].
 */
private class DatastoreSummaryLambda(
    private val service: IpekMcpProjectDatastoreService,
) {
    suspend fun summarizeDatastore(projectDir: File): IpekMcpDatastoreSummary =
        service.projectDataSummary(projectDir)
}
