package com.quameren.desktop.data.services

/**
 * Helpers for classifying Gradle wrapper output.
 */
object GradleOutputClassifier {

    // Substrings that appear when installing the Gradle distribution itself fails: a failed
    // unzip, a checksum mismatch, a malformed distribution, a lock-file or a disk-space failure.
    private val installMarkers = listOf(
        "Could not unzip",
        "Verification of Gradle distribution failed",
        "does not appear to contain a Gradle distribution",
        "does not contain any directories",
        "contains too many directories",
        "Could not create parent directory for lock file",
        "No space left on device",
        "There is not enough space on the disk",
    )

    // Java-environment problems (missing or invalid JDK, unsupported class version, missing launcher JAR).
    private val environmentMarkers = listOf(
        "JAVA_HOME is not set",
        "JAVA_HOME is set to an invalid directory",
        "no 'java' command could be found",
        "UnsupportedClassVersionError",
        "Could not locate the Gradle launcher JAR",
    )

    // JVM network-exception class names and phrases printed when a download fails.
    private val networkMarkers = listOf(
        "UnknownHostException",
        "SocketTimeoutException",
        "ConnectException",
        "NoRouteToHostException",
        "SocketException",
        "SSLException",
        "SSLHandshakeException",
        "PKIX path",
        "Connection reset",
        "Connection refused",
        "Server returned HTTP response code",
        "Download was interrupted",
        "failed: timeout (",
    )

    /**
     * First match wins. A lock wait counts as busy even when the run timed out. A timeout outranks
     * every marker scan.
     */
    fun classify(text: String, timedOut: Boolean): GradleSetupFailure = when {
        // A build waiting on another build's lock is reported as busy.
        text.contains("reached waiting for exclusive access") -> GradleSetupFailure.BUSY
        timedOut -> GradleSetupFailure.RUN
        // Install-integrity / disk failures outrank the remaining checks.
        installMarkers.any { text.contains(it) } -> GradleSetupFailure.INSTALL
        // Java-environment problems.
        environmentMarkers.any { text.contains(it) } -> GradleSetupFailure.RUN
        // Markers match as case-sensitive substrings anywhere in the output.
        networkMarkers.any { text.contains(it) } -> GradleSetupFailure.DOWNLOAD
        // Fallback: output that reached a "Downloading " line with no other marker is treated as a
        // download failure.
        text.lineSequence().any { it.trimStart().startsWith("Downloading ") } -> GradleSetupFailure.DOWNLOAD
        else -> GradleSetupFailure.UNKNOWN
    }

    /**
     * Returns at most count lines, the last ones, in output order. Empty when no line qualifies.
     */
    fun lastErrorLines(text: String, count: Int = 6): List<String> {
        return normalizeOutput(text)
            .lineSequence()
            .map { it.trim() }
            .filter { isErrorLine(it) }
            .map { line -> stripExceptionPrefix(line) }
            .toList()
            .takeLast(count)
    }

    /**
     * Runs of four or more dots collapse to one ellipsis, e.g. "Downloading ......" becomes
     * "Downloading …".
     */
    fun normalizeOutput(text: String): String {
        return text
            .replace("\r\n", "\n")
            .replace(Regex("\\.{4,}"), "…")
            .trim()
    }

    private fun isErrorLine(line: String): Boolean {
        if (line.isEmpty()) return false
        // Skip stack-frame lines.
        if (line.startsWith("at ")) return false
        // This is a substring match, so "BUILD FAILED" and "Permission denied" both qualify.
        return errorPattern.containsMatchIn(line)
    }

    // Common error vocabulary, matched case-insensitively.
    private val errorPattern = Regex(
        "(?i)(" +
                "exception|error|failed|timeout|could not|caused by|reason|" +
                "not set|not recognized|no space|denied" +
                ")"
    )

    private fun stripExceptionPrefix(line: String): String {
        // "Exception in thread \"main\" java.io.IOException: x" becomes "java.io.IOException: x".
        return line.removePrefix("Exception in thread \"main\" ").trim()
    }
}
