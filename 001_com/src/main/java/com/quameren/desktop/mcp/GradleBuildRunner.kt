/*
 * Suspend function that runs the worker source service's Gradle build for a given file.
 */
package com.quameren.desktop.mcp

import java.io.File

internal class GradleBuildRunner : suspend (File) -> IpekMcpGradleBuildResult {
    override suspend fun invoke(file: File): IpekMcpGradleBuildResult =
        IpekMcpWorkerSourceService.runGradleBuild(file)
}
