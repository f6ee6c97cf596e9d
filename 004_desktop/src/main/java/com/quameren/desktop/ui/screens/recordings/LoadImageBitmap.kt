package com.quameren.desktop.ui.screens.recordings

import androidx.compose.ui.graphics.ImageBitmap
import java.io.File
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.decodeToImageBitmap

/**
 * Bound to one file; each execute call reads it again, with no caching.
 */
internal class LoadImageBitmap(private val file: File) {
    // Returns null when the file cannot be read or decoded.
    suspend fun execute(scope: CoroutineScope): ImageBitmap? = runCatching {
        // The whole file is loaded into memory before decoding begins.
        file.readBytes().decodeToImageBitmap()
    }.getOrNull()
}
