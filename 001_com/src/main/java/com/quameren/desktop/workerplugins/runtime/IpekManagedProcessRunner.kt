/*
 * Runs an external command as a child process under total, stall and silence limits, streaming its
 * stdout and stderr to a per-line callback and activity reports while keeping bounded in-memory
 * copies. run starts the process and then launches three IO coroutines: two drain the output
 * streams and one writes stdin. The calling coroutine polls every pollIntervalMs to check the
 * limits. The drains and the poll loop share an AtomicLong holding the time of the last output
 * byte, and a termination flag that lets read errors caused by killing the process be ignored. On
 * timeout, stall, failure or cancellation, the process and every descendant it recorded are
 * destroyed, first gently and then forcibly.
 */
package com.quameren.desktop.workerplugins.runtime

import com.quameren.workerplugin.sdk.domain.WorkerActivitySource
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import com.quameren.workerplugin.sdk.interfaces.ActivityReporter
import com.quameren.workerplugin.sdk.interfaces.WorkerPluginLogger
import com.quameren.workerplugin.sdk.runtime.ManagedProcessRequest
import com.quameren.workerplugin.sdk.runtime.ManagedProcessResult
import com.quameren.workerplugin.sdk.runtime.ManagedProcessRunner
import com.quameren.workerplugin.sdk.runtime.ManagedProcessStalledException
import com.quameren.workerplugin.sdk.runtime.ManagedProcessStartException
import com.quameren.workerplugin.sdk.runtime.ManagedProcessStream
import com.quameren.workerplugin.sdk.runtime.ManagedProcessTimeoutException
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * clock supplies only the epoch timestamps in the result, while every elapsed, idle and deadline
 * measurement uses monotonicNanos, so wall-clock jumps cannot trigger or delay a timeout.
 */
internal class IpekManagedProcessRunner(
    private val activityReporter: ActivityReporter,
    private val executionPolicy: WorkerExecutionPolicy,
    private val logger: WorkerPluginLogger,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val monotonicNanos: () -> Long = { System.nanoTime() },
    private val pollIntervalMs: Long = 100,
    internal val gracefulShutdownMs: Long = 1_500,
) : ManagedProcessRunner {

    // A null resolved timeout disables that check, because every limit below is tested with !=
    // null before it is compared.
    override suspend fun run(request: ManagedProcessRequest): ManagedProcessResult = coroutineScope {
        val stallTimeoutSeconds = executionPolicy.resolveStallTimeout(request.stallTimeoutSeconds)
        val totalTimeoutSeconds = executionPolicy.resolveTotalTimeout(request.timeoutSeconds)
        val silenceWarningSeconds = executionPolicy.resolveSilenceWarning(
            request.silenceWarningSeconds,
            stallTimeoutSeconds,
        )

        val startedAtEpochMillis = clock()
        val startedAtMonotonicNanos = monotonicNanos()
        // Seeded with the start time, so idle time counts from launch even if the process never
        // writes anything.
        val lastUsefulOutputAtMonotonicNanos = AtomicLong(startedAtMonotonicNanos)
        val outputLines = AtomicLong(0)
        val stdoutBytes = AtomicLong(0)
        val stderrBytes = AtomicLong(0)
        // Stays null until startProcess returns, so the catch and finally blocks can tell whether
        // there is anything to terminate or close.
        var process: Process? = null
        var silenceWarningActive = false
        // Descendants accumulate across polls and are keyed by pid in insertion order, so
        // termination can still reach children seen on an earlier poll after they stop being
        // reported as descendants.
        val descendantHandles = LinkedHashMap<Long, ProcessHandle>()
        // Set before any kill, so a drain that then gets an IOException from the broken pipe
        // ignores it instead of failing the run.
        val terminationRequested = AtomicBoolean(false)

        try {
            activityReporter.start(
                message = "${request.displayName} starting",
            )
            process = startProcess(request)
            rememberDescendants(process, descendantHandles)
            activityReporter.recordActivity(message = "${request.displayName} started")
            logger.info("Started managed process '${request.displayName}'.")

            val stdoutCapture = BoundedCapture(request.maxCapturedBytesPerStream)
            val stderrCapture = BoundedCapture(request.maxCapturedBytesPerStream)

            val stdoutCopy = request.stdoutCaptureFile?.let { openCaptureStream(it) }
            // If opening the stderr file fails, the stdout file stream is closed here because the
            // finally that normally closes both is not yet in effect.
            val stderrCopy = try {
                request.stderrCaptureFile?.let { openCaptureStream(it) }
            } catch (openFailure: Throwable) {
                runCatching { stdoutCopy?.close() }
                throw openFailure
            }

            try {
                // These async jobs are children of coroutineScope, so an exception in any of them
                // cancels this scope and the poll loop below stops at ensureActive or delay.
                val stdoutJob = async(Dispatchers.IO) {
                    drainStream(
                        input = process.inputStream,
                        stream = ManagedProcessStream.STDOUT,
                        activitySource = WorkerActivitySource.STDOUT,
                        capture = stdoutCapture,
                        copy = stdoutCopy,
                        bytesCounter = stdoutBytes,
                        lastActivityNanos = lastUsefulOutputAtMonotonicNanos,
                        lineCounter = outputLines,
                        terminationRequested = terminationRequested,
                        onLine = request.onLine,
                    )
                }
                val stderrJob = async(Dispatchers.IO) {
                    drainStream(
                        input = process.errorStream,
                        stream = ManagedProcessStream.STDERR,
                        activitySource = WorkerActivitySource.STDERR,
                        capture = stderrCapture,
                        copy = stderrCopy,
                        bytesCounter = stderrBytes,
                        lastActivityNanos = lastUsefulOutputAtMonotonicNanos,
                        lineCounter = outputLines,
                        terminationRequested = terminationRequested,
                        onLine = request.onLine,
                    )
                }
                // Stdin is written on its own coroutine so both drains keep reading while a large
                // input is still being written.
                val stdinJob = async(Dispatchers.IO) {
                    writeStdin(process.outputStream, request)
                }

                // The loop ends only when the process has exited and all three jobs have finished,
                // so output still buffered after exit is fully drained.
                while (process.isAlive || stdinJob.isActive || stdoutJob.isActive || stderrJob.isActive) {
                    coroutineContext.ensureActive()
                    rememberDescendants(process, descendantHandles)
                    val monotonicNow = monotonicNanos()
                    val elapsedNanos = monotonicNow - startedAtMonotonicNanos
                    val idleNanos = monotonicNow - lastUsefulOutputAtMonotonicNanos.get()

                    // Example: a 30s limit becomes 30_000_000_000 ns, and the check fires on the
                    // first poll at or past that.
                    if (totalTimeoutSeconds != null && elapsedNanos >= totalTimeoutSeconds.toNanosSaturated()) {
                        val message = "Managed process '${request.displayName}' exceeded its ${totalTimeoutSeconds}s total timeout."
                        terminationRequested.set(true)
                        terminateProcessTree(process, descendantHandles.values)
                        activityReporter.fail(message)
                        throw ManagedProcessTimeoutException(totalTimeoutSeconds, message)
                    }

                    // Idle time is measured from the last byte on either stream, so output on
                    // stderr alone keeps the process alive. Unlike the total timeout, the stall is
                    // reported before the tree is killed.
                    if (stallTimeoutSeconds != null && idleNanos >= stallTimeoutSeconds.toNanosSaturated()) {
                        val message =
                            "Managed process '${request.displayName}' produced no stdout/stderr bytes for ${stallTimeoutSeconds}s and was stopped by Varden."
                        activityReporter.markStalled(message)
                        terminationRequested.set(true)
                        terminateProcessTree(process, descendantHandles.values)
                        throw ManagedProcessStalledException(stallTimeoutSeconds, message)
                    }

                    // The warning fires once per silent stretch and reports whole seconds rounded
                    // down, so 7.9s of silence reads as 7s. It is re-armed only once output
                    // arrives again, meaning idle falls below two poll intervals (200 ms when
                    // pollIntervalMs is 100).
                    if (!silenceWarningActive && silenceWarningSeconds != null && idleNanos >= silenceWarningSeconds.toNanosSaturated()) {
                        silenceWarningActive = true
                        activityReporter.markSilent("No stdout/stderr activity for ${idleNanos / 1_000_000_000}s")
                    } else if (silenceWarningActive && idleNanos < pollIntervalMs * 2 * 1_000_000) {
                        silenceWarningActive = false
                    }

                    delay(pollIntervalMs)
                }

                // All jobs are already complete here; awaiting them rethrows any failure they
                // ended with.
                stdinJob.await()
                stdoutJob.await()
                stderrJob.await()

                val endedAtEpochMillis = clock()
                // Safe to read without waiting, since the loop exits only after process.isAlive
                // turns false.
                val exitCode = process.exitValue()
                val result = ManagedProcessResult(
                    exitCode = exitCode,
                    stdout = stdoutCapture.bytes(),
                    stderr = stderrCapture.bytes(),
                    stdoutTruncated = stdoutCapture.truncated,
                    stderrTruncated = stderrCapture.truncated,
                    stdoutBytes = stdoutBytes.get(),
                    stderrBytes = stderrBytes.get(),
                    eventCount = outputLines.get(),
                    startedAt = startedAtEpochMillis,
                    completedAt = endedAtEpochMillis,
                    durationMs = (monotonicNanos() - startedAtMonotonicNanos) / 1_000_000,
                )
                // durationMs below comes from the monotonic clock, so it may differ from
                // completedAt minus startedAt.
                activityReporter.complete("${request.displayName} exited with code $exitCode")
                logger.info("Managed process '${request.displayName}' exited with code $exitCode after ${result.durationMs}ms.")
                result
            } finally {
                // The drains never close these copies; they are closed here on both the success
                // and failure paths.
                stdoutCopy?.close()
                stderrCopy?.close()
            }
        } catch (cancelled: CancellationException) {
            // A failed child job cancels the scope, and the CancellationException thrown in the
            // loop carries that failure as its cause. That case is reported as a failure, and only
            // a cause-less or nested cancellation is reported as a cancel.
            val jobFailure = cancelled.cause?.takeIf { it !is CancellationException }
            if (jobFailure != null) {
                activityReporter.fail(
                    "Managed process '${request.displayName}' failed: ${jobFailure.message.orEmpty().ifBlank { jobFailure::class.simpleName.orEmpty() }}",
                )
            } else {
                activityReporter.cancel("Managed process '${request.displayName}' was cancelled.")
            }
            terminationRequested.set(true)
            // terminateProcessTree suspends through delay and withContext, which would throw
            // immediately in an already-cancelled coroutine without NonCancellable.
            withContext(NonCancellable) {
                process?.let { terminateProcessTree(it, descendantHandles.values) }
            }
            throw cancelled
        } catch (stalled: ManagedProcessStalledException) {
            throw stalled
        } catch (timeout: ManagedProcessTimeoutException) {
            throw timeout
        } catch (startFailure: ManagedProcessStartException) {
            // Only reported; this branch attempts no termination.
            activityReporter.fail(startFailure.message ?: "Managed process failed to start.")
            throw startFailure
        } catch (collectionFailure: Throwable) {
            activityReporter.fail(
                "Managed process '${request.displayName}' failed: ${collectionFailure.message.orEmpty().ifBlank { collectionFailure::class.simpleName.orEmpty() }}",
            )
            terminationRequested.set(true)
            process?.let { terminateProcessTree(it, descendantHandles.values) }
            throw collectionFailure
        } finally {
            // Runs on every exit path, so the pipes to the child are released even after success.
            process?.let { closeProcessStreams(it) }
        }
    }

    private suspend fun startProcess(request: ManagedProcessRequest): Process =
        withContext(Dispatchers.IO) {
            // stderr is not merged into stdout, because redirectErrorStream keeps its default of
            // false, so the two are read as separate streams.
            ProcessBuilder(request.command).start()
        }

    // With null stdin nothing is written, but the stream is still closed when closeStdin is set.
    // Closing gives the child end-of-input, and a failed close is ignored.
    internal fun writeStdin(output: OutputStream, request: ManagedProcessRequest) {
        try {
            request.stdin?.let { input ->
                output.write(input)
                output.flush()
                activityReporter.recordActivity(
                    byteDelta = input.size.toLong(),
                    source = WorkerActivitySource.STDIN,
                    message = "Sent stdin to ${request.displayName}",
                )
            }
        } finally {
            if (request.closeStdin) {
                runCatching { output.close() }
            }
        }
    }

    // Reads chunks until EOF. Each chunk goes to the bounded capture, the optional file copy
    // (flushed per chunk), the byte counter and the shared last-activity time, and then every
    // complete line is passed to onLine. onLine runs on this reading coroutine, so a slow callback
    // slows reading of that stream.
    internal suspend fun drainStream(
        input: InputStream,
        stream: ManagedProcessStream,
        activitySource: WorkerActivitySource,
        capture: BoundedCapture,
        copy: OutputStream?,
        bytesCounter: AtomicLong,
        lastActivityNanos: AtomicLong,
        lineCounter: AtomicLong,
        terminationRequested: AtomicBoolean,
        onLine: suspend (ManagedProcessStream, String) -> Unit,
    ) {
        val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
        val decoder = ProcessLineDecoder()
        try {
            input.use { source ->
                while (true) {
                    val count = source.read(buffer)
                    // read returns -1 only at end of stream, and a zero-length read carries no
                    // data, so it is skipped without updating activity.
                    if (count < 0) break
                    if (count == 0) continue
                    capture.write(buffer, count)
                    copy?.write(buffer, 0, count)
                    copy?.flush()
                    bytesCounter.addAndGet(count.toLong())
                    lastActivityNanos.set(monotonicNanos())
                    activityReporter.recordActivity(byteDelta = count.toLong(), source = activitySource)
                    decoder.append(buffer, count).forEach { line ->
                        lineCounter.incrementAndGet()
                        activityReporter.recordActivity(eventDelta = 1, source = activitySource)
                        onLine(stream, line)
                    }
                }
                // Trailing text that has no final newline is still delivered as one last line.
                decoder.finish()?.let { line ->
                    lineCounter.incrementAndGet()
                    activityReporter.recordActivity(eventDelta = 1, source = activitySource)
                    onLine(stream, line)
                }
            }
        } catch (readFailure: IOException) {
            // Errors that occur after termination was requested come from the pipe being closed
            // under the reader and are dropped. Any other error propagates and fails the whole
            // run.
            if (!terminationRequested.get()) {
                throw readFailure
            }
        }
    }

    private fun rememberDescendants(process: Process, descendants: MutableMap<Long, ProcessHandle>) {
        // Failures from enumerating descendants, such as an unsupported platform, are swallowed
        // and leave the map unchanged. The stream is closed via use, and putIfAbsent keeps the
        // first handle seen for each pid.
        runCatching {
            process.toHandle().descendants().use { handles ->
                handles.forEach { handle ->
                    descendants.putIfAbsent(handle.pid(), handle)
                }
            }
        }
    }

    // Merges the registered handles with the current descendants and destroys them in reverse
    // insertion order before destroying the root. It then polls every 50 ms until all targets exit
    // or gracefulShutdownMs passes (1_500 ms gives a 1_500_000_000 ns deadline), force-kills
    // whatever remains, and waits up to gracefulShutdownMs again. The total wait can reach about
    // twice that value.
    internal suspend fun terminateProcessTree(
        process: Process,
        registeredHandles: Collection<ProcessHandle>,
    ) {
        val descendantHandles = LinkedHashMap<Long, ProcessHandle>()
        registeredHandles.forEach { handle -> descendantHandles.putIfAbsent(handle.pid(), handle) }
        rememberDescendants(process, descendantHandles)
        val targets = descendantHandles.values.toList().asReversed()
        targets.forEach { handle -> runCatching { handle.destroy() } }
        if (process.isAlive) {
            runCatching { process.destroy() }
        }

        val deadline = monotonicNanos() + gracefulShutdownMs * 1_000_000
        while ((process.isAlive || targets.any { it.isAlive }) && monotonicNanos() < deadline) {
            delay(50)
        }

        targets.filter { it.isAlive }.forEach { handle ->
            runCatching { handle.destroyForcibly() }
        }
        if (process.isAlive) {
            runCatching { process.destroyForcibly() }
        }
        closeProcessStreams(process)
        withContext(Dispatchers.IO) {
            process.waitFor(gracefulShutdownMs, TimeUnit.MILLISECONDS)
        }
    }

    // mkdirs failures are not checked here; any problem surfaces when FileOutputStream opens,
    // which truncates an existing file.
    private fun openCaptureStream(file: File): OutputStream {
        file.parentFile?.mkdirs()
        return FileOutputStream(file)
    }

    private fun closeProcessStreams(process: Process) {
        runCatching { process.inputStream.close() }
        runCatching { process.errorStream.close() }
        runCatching { process.outputStream.close() }
    }

    // Seconds above Long.MAX_VALUE / 1e9 would overflow when multiplied, so they clamp to
    // Long.MAX_VALUE, which in practice means the limit is never reached.
    private fun Long.toNanosSaturated(): Long = if (this > Long.MAX_VALUE / 1_000_000_000L) {
        Long.MAX_VALUE
    } else {
        this * 1_000_000_000L
    }

    // Keeps the first limit bytes and drops the rest, setting truncated. Example: with limit 10,
    // writes of 8 and then 5 bytes keep 8 plus 2, and truncated becomes true. Its methods are
    // synchronized because a drain writes while the runner reads.
    internal class BoundedCapture(private val limit: Int) {
        /**
         * The initial buffer capacity is capped at 64 KiB, so a large limit does not preallocate
         * its full size.
         */
        private val output = ByteArrayOutputStream(limit.coerceAtMost(64 * 1024))
        var truncated: Boolean = false
            private set

        @Synchronized
        fun write(bytes: ByteArray, length: Int) {
            val remaining = (limit - output.size()).coerceAtLeast(0)
            val accepted = minOf(length, remaining)
            if (accepted > 0) {
                output.write(bytes, 0, accepted)
            }
            if (accepted < length) {
                truncated = true
            }
        }

        @Synchronized
        fun bytes(): ByteArray = output.toByteArray()
    }

    // Splits bytes on LF and strips a trailing CR. Each line is decoded as UTF-8 only once
    // complete, so a multibyte character split across reads is kept whole. Example: "ab\ncd"
    // followed by "e\n" yields "ab" and then "cde".
    private class ProcessLineDecoder {
        private val pending = ByteArrayOutputStream()
        private var discarding = false

        fun append(bytes: ByteArray, length: Int): List<String> {
            val lines = ArrayList<String>()
            var segmentStart = 0
            for (index in 0 until length) {
                if (bytes[index] == '\n'.code.toByte()) {
                    // A newline while discarding ends the over-long line without emitting anything
                    // for it.
                    if (discarding) {
                        discarding = false
                    } else {
                        pending.write(bytes, segmentStart, index - segmentStart)
                        lines += pending.toString(StandardCharsets.UTF_8).removeSuffix("\r")
                    }
                    pending.reset()
                    segmentStart = index + 1
                }
            }
            if (segmentStart < length && !discarding) {
                val remaining = length - segmentStart
                // The pending limit is applied to the unterminated tail, so an over-long partial
                // line is bounded at MAX_PENDING_LINE_BYTES.
                val accepted = minOf(remaining, (MAX_PENDING_LINE_BYTES - pending.size()).coerceAtLeast(0))
                if (accepted > 0) {
                    pending.write(bytes, segmentStart, accepted)
                }
                if (accepted < remaining) {
                    // An over-long partial line is dropped to keep memory bounded.
                    pending.reset()
                    discarding = true
                }
            }
            return lines
        }

        /**
         * If the stream ended in the middle of a discarded over-long line, pending was reset and
         * nothing is returned.
         */
        fun finish(): String? =
            if (pending.size() > 0) pending.toString(StandardCharsets.UTF_8).removeSuffix("\r") else null

        companion object {
            private const val MAX_PENDING_LINE_BYTES = 1024 * 1024
        }
    }
}
