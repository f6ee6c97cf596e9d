/*
 * Shows a file in the platform file manager, or opens its folder when that can't be done. reveal
 * builds an OS-specific command and runs it. When there is no command for the OS, or any step
 * throws, it opens the folder through AWT Desktop instead. Errors are printed, not rethrown.
 */
package com.quameren.desktop.platform

import java.awt.Desktop
import java.io.File

object FileRevealer {
    private val osName: String
        get() = System.getProperty("os.name") ?: ""

    fun reveal(path: String) {
        val file = File(path)
        try {
            val command = buildRevealCommand(osName, file)
            if (command != null) {
                // exec starts the process and returns without waiting for it.
                Runtime.getRuntime().exec(command)
            } else {
                openFolder(file)
            }
        } catch (e: Exception) {
            // A failure in the fallback is ignored, so only the first error is printed.
            runCatching { openFolder(file) }
            println("Failed to reveal in file manager: ${e.message}")
        }
    }

    fun reveal(file: File) {
        reveal(file.absolutePath)
    }

    fun buildRevealCommand(osName: String, file: File): Array<String>? {
        val os = osName.lowercase()
        val path = file.absolutePath
        return when {
            // -R makes Finder select the file instead of opening it.
            os.contains("mac") -> arrayOf("open", "-R", path)
            os.contains("win") -> {
                // Paths with whitespace are passed to Explorer as a separate argument.
                if (path.any { it.isWhitespace() }) {
                    arrayOf("explorer.exe", "/select,", path)
                } else {
                    arrayOf("explorer.exe", "/select,$path")
                }
            }
            else -> null
        }
    }

    private fun openFolder(file: File) {
        // A file with no parent makes this return without opening anything.
        val directory = if (file.isDirectory) file else file.parentFile ?: return
        if (Desktop.isDesktopSupported()) {
            Desktop.getDesktop().open(directory)
        }
    }
}
