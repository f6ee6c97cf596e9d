/*
 * Describes one child process to launch: its command, environment, stdin bytes, optional timeouts,
 * capture limits and a suspend callback taking a stream and a line. The init block checks these
 * values at construction, so a bad request throws IllegalArgumentException before anything uses
 * it.
 */
package com.quameren.workerplugin.sdk.runtime

import java.io.File

/**
 * If displayName is omitted, it is the text after the last path separator of the first command
 * element, so "/usr/bin/git" gives "git" where the separator is '/'.
 */
data class ManagedProcessRequest(
    val command: List<String>,
    val displayName: String = command.firstOrNull()?.substringAfterLast(File.separatorChar) ?: "managed process",
    val workingDirectory: File? = null,
    val environment: Map<String, String> = emptyMap(),
    val inheritEnvironment: Boolean = true,
    val stdin: ByteArray? = null,
    val closeStdin: Boolean = true,
    val timeoutSeconds: Long? = null,
    val stallTimeoutSeconds: Long? = null,
    val silenceWarningSeconds: Long? = null,
    val maxCapturedBytesPerStream: Int = 1048576,
    val stdoutCaptureFile: File? = null,
    val stderrCaptureFile: File? = null,
    val onLine: suspend (ManagedProcessStream, String) -> Unit = { _, _ -> },
) {
    init {
        require(command.isNotEmpty()) { "Managed process command must not be empty." }
        require(command.first().isNotBlank()) { "Managed process executable must not be blank." }
        // Zero passes this check; each timeout below may be null to leave it unset, but a given
        // value must be at least one.
        require(maxCapturedBytesPerStream >= 0) { "maxCapturedBytesPerStream must be non-negative." }
        timeoutSeconds?.let { require(it > 0) { "timeoutSeconds must be positive." } }
        stallTimeoutSeconds?.let { require(it > 0) { "stallTimeoutSeconds must be positive." } }
        silenceWarningSeconds?.let { require(it > 0) { "silenceWarningSeconds must be positive." } }
    }
}
