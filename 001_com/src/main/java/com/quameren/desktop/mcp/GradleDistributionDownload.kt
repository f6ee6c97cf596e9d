/*
 * Downloads the Gradle distribution through the wrapper provider with an empty lambda, returning
 * its Result.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.data.services.GradleWrapperProvider

internal class GradleDistributionDownload : suspend () -> Result<Unit> {
    override suspend fun invoke(): Result<Unit> = GradleWrapperProvider.downloadDistribution {}
}
