/*
 * Holds a finished process's exit code, captured output, truncation flags, byte counts and timing.
 */
package com.quameren.workerplugin.sdk.runtime

import kotlin.text.Charsets

/**
 * durationMs defaults to completedAt minus startedAt, so 1000 and 1750 give 750.
 */
data class ManagedProcessResult(
    val exitCode: Int,
    val stdout: ByteArray,
    val stderr: ByteArray,
    val stdoutTruncated: Boolean,
    val stderrTruncated: Boolean,
    val stdoutBytes: Long,
    val stderrBytes: Long,
    val eventCount: Long,
    val startedAt: Long,
    val completedAt: Long,
    val durationMs: Long = completedAt - startedAt,
) {
    /**
     * Decodes the captured bytes as UTF-8.
     */
    fun stdoutText(): String = stdout.toString(Charsets.UTF_8)
    fun stderrText(): String = stderr.toString(Charsets.UTF_8)
}
