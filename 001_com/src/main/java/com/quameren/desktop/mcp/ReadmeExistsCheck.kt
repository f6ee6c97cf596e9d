/*
 * Suspend check of whether the readme path currently exists as a regular file, not a directory.
 */
package com.quameren.desktop.mcp

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class ReadmeExistsCheck(
    private val readmeFile: File
) : suspend (CoroutineScope) -> Boolean {
    override suspend fun invoke(scope: CoroutineScope): Boolean = readmeFile.isFile
}
