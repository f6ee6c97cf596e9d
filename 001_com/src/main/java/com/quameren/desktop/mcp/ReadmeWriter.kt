/*
 * Writes the supplied readme text to the readme file when invoked, overwriting any existing
 * content with writeText's UTF-8 default.
 */
package com.quameren.desktop.mcp

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class ReadmeWriter(
    private val readmeFile: File,
    private val suppliedReadme: String
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        readmeFile.writeText(suppliedReadme)
    }
}
