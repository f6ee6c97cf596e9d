/*
 * Suspend function object that returns the full text of the file it was built with.
 */
package com.quameren.desktop.mcp

import java.io.File

import kotlinx.coroutines.CoroutineScope

internal class CurrentSourceReader(
    private val file: File
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String = file.readText()
}
