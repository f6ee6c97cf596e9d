/*
 * Connects a process's stdout pipe, which Process exposes as inputStream, to the runner's
 * drainStream routine. Output is tagged with the STDOUT stream and activity source and forwarded
 * line by line to request.onLine.
 */
package com.quameren.desktop.workerplugins.runtime

import com.quameren.workerplugin.sdk.domain.WorkerActivitySource
import com.quameren.workerplugin.sdk.runtime.ManagedProcessRequest
import com.quameren.workerplugin.sdk.runtime.ManagedProcessStream

import java.io.OutputStream
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * The capture, file and byte counter are specific to stdout. lastByteNanos, eventCount and
 * terminating are passed through unchanged.
 */
internal suspend fun IpekManagedProcessRunner.drainStdout(
    process: Process,
    stdoutCapture: IpekManagedProcessRunner.BoundedCapture,
    stdoutFile: OutputStream,
    stdoutBytes: AtomicLong,
    lastByteNanos: AtomicLong,
    eventCount: AtomicLong,
    terminating: AtomicBoolean,
    request: ManagedProcessRequest,
) = drainStream(
    process.inputStream,
    ManagedProcessStream.STDOUT,
    WorkerActivitySource.STDOUT,
    stdoutCapture,
    stdoutFile,
    stdoutBytes,
    lastByteNanos,
    eventCount,
    terminating,
    request.onLine,
)
