/*
 * Connects a process's stderr pipe to the runner's shared drainStream routine. Output is tagged
 * with the STDERR stream and activity source, and each line goes to the request's onLine callback.
 */
package com.quameren.desktop.workerplugins.runtime

import com.quameren.workerplugin.sdk.domain.WorkerActivitySource
import com.quameren.workerplugin.sdk.runtime.ManagedProcessRequest
import com.quameren.workerplugin.sdk.runtime.ManagedProcessStream

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The byte count, last-byte timestamp, event count and terminating flag are atomics owned by the
 * caller and only passed through here, so the caller decides whether they are shared with other
 * drains.
 */
internal suspend fun IpekManagedProcessRunner.drainStderr(
    process: Process,
    stderrCapture: IpekManagedProcessRunner.BoundedCapture,
    stderrFile: OutputStream,
    stderrBytes: AtomicLong,
    lastByteNanos: AtomicLong,
    eventCount: AtomicLong,
    terminating: AtomicBoolean,
    request: ManagedProcessRequest,
) = drainStream(
    process.errorStream,
    ManagedProcessStream.STDERR,
    WorkerActivitySource.STDERR,
    stderrCapture,
    stderrFile,
    stderrBytes,
    lastByteNanos,
    eventCount,
    terminating,
    request.onLine,
)
