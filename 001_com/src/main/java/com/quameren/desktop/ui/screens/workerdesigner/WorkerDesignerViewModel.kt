/*
 * Extracts a JDK version string from command output and reduces it to a major version number,
 * alongside a minimum major version of 21. A quoted java or openjdk version is tried first, then a
 * leading javac line, then the first non-blank line. If the output is blank, the result is
 * "unknown".
 */
package com.quameren.desktop.ui.screens.workerdesigner

internal const val MIN_JDK_MAJOR_VERSION = 21

internal fun parseJdkVersionFromOutput(output: String): String {
    val javaVersionPattern = Regex("""(?:openjdk|java)\s+version\s+"([^"]+)"""")
    val compilerPattern = Regex("""^\s*javac\s+([^\s]+)""", RegexOption.MULTILINE)
    javaVersionPattern.find(output)?.let { return it.groupValues[1] }
    compilerPattern.find(output)?.let { return it.groupValues[1] }
    return output
        .lineSequence()
        .map { it.trim() }
        .firstOrNull { it.isNotBlank() }
        ?.removePrefix("javac ")
        ?: "unknown"
}

internal fun parseJdkMajorVersion(versionText: String): Int? {
    val normalized = versionText
        .trim()
        .removePrefix("javac ")
        .removePrefix("openjdk ")
        .removePrefix("java ")
        .removePrefix("version ")
        .trim('"')
        .substringBefore('-')
        .substringBefore('+')

    // Legacy 1.x strings use the second component, so "1.8.0_292" gives 8. Otherwise the leading
    // digits are used, so "21.0.2" gives 21. Text with no leading digits gives null.
    return if (normalized.startsWith("1.")) {
        normalized.substringAfter(".", "").substringBefore(".").toIntOrNull()
    } else {
        normalized.takeWhile { it.isDigit() }.toIntOrNull()
    }
}
