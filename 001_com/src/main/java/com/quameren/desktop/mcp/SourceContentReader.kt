/*
 * Reads and returns the held file's entire text each time this suspend function runs.
 */
package com.quameren.desktop.mcp

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class SourceContentReader(
    private val file: File
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = file.readText()
}
