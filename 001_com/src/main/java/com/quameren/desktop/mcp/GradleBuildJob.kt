/*
 * Runs the worker source service's Gradle runner on a temporary directory when invoked within a
 * coroutine scope.
 */
package com.quameren.desktop.mcp

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class GradleBuildJob(
    private val service: IpekMcpWorkerSourceService,
    private val tempDir: File?
) : suspend (CoroutineScope) -> IpekMcpGradleBuildResult {
    /**
     * tempDir must be set by the time this runs; a null throws NullPointerException here.
     */
    override suspend fun invoke(scope: CoroutineScope): IpekMcpGradleBuildResult = service.gradleRunner(tempDir!!)
}
