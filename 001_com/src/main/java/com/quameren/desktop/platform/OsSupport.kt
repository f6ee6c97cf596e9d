/*
 * Answers OS questions from an os.name string, matched by lowercase substring. The current system
 * property is the default, and callers may pass any name. It adds the .exe suffix and builds
 * process command lines.
 */
package com.quameren.desktop.platform

import java.io.File

object OsSupport {
    fun isWindows(osName: String = System.getProperty("os.name") ?: ""): Boolean =
        osName.lowercase().contains("win")

    fun isMac(osName: String = System.getProperty("os.name") ?: ""): Boolean =
        osName.lowercase().contains("mac")

    /**
     * On Windows "tool" becomes "tool.exe", while "TOOL.EXE" stays unchanged.
     */
    fun withExeSuffix(path: String, osName: String = System.getProperty("os.name") ?: ""): String =
        if (isWindows(osName) && !path.endsWith(".exe", ignoreCase = true)) "$path.exe" else path

    fun buildCommandLine(
        file: File,
        args: List<String>,
        osName: String = System.getProperty("os.name") ?: ""
    ): List<String> {
        if (isWindows(osName)) {
            val extension = file.extension.lowercase()
            // Batch files run through cmd.exe, e.g. run.bat with ["x"] gives [cmd.exe, /d, /c,
            // call, <absolute path>, x].
            if (extension in setOf("bat", "cmd")) {
                return listOf("cmd.exe", "/d", "/c", "call", file.absolutePath) + args
            }
        }
        return listOf(file.absolutePath) + args
    }
}
