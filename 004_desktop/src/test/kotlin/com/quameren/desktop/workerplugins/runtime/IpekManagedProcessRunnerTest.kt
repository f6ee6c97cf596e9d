package com.quameren.desktop.workerplugins.runtime

import com.quameren.desktop.workerplugins.adapters.PluginActivityReporterImpl
import com.quameren.workerplugin.sdk.domain.WorkerActivityStatus
import com.quameren.workerplugin.sdk.domain.WorkerExecutionPolicy
import com.quameren.workerplugin.sdk.interfaces.WorkerPluginLogger
import com.quameren.workerplugin.sdk.runtime.ManagedProcessRequest
import com.quameren.workerplugin.sdk.runtime.ManagedProcessTimeoutException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class IpekManagedProcessRunnerTest {
    private val logger = object : WorkerPluginLogger {
        override fun log(level: WorkerPluginLogger.Level, message: String, throwable: Throwable?) = Unit
    }

    @Test
    fun `a managed process is run with its stdin, its output captured and counted, and its activity completed`() = runBlocking {
        val reporter = PluginActivityReporterImpl(onSnapshot = {})
        val lines = mutableListOf<String>()
        val result = IpekManagedProcessRunner(reporter, WorkerExecutionPolicy(), logger).run(
            ManagedProcessRequest(
                command = listOf("sh", "-c", "cat; echo done; echo oops >&2; exit 3"),
                stdin = "hello\n".toByteArray(),
                onLine = { _, line -> lines += line },
            ),
        )
        assertEquals(3, result.exitCode)
        assertEquals("hello\ndone\n", result.stdoutText())
        assertEquals("oops\n", result.stderrText())
        assertEquals(11, result.stdoutBytes)
        assertEquals(3, result.eventCount)
        assertEquals(setOf("hello", "done", "oops"), lines.toSet())
        assertEquals(WorkerActivityStatus.COMPLETED, reporter.snapshot().status)
    }

    @Test
    fun `a line longer than the pending limit is dropped whole and the next line still arrives`() = runBlocking {
        val lines = mutableListOf<String>()
        IpekManagedProcessRunner(PluginActivityReporterImpl(onSnapshot = {}), WorkerExecutionPolicy(), logger).run(
            ManagedProcessRequest(
                command = listOf("sh", "-c", "head -c 1200000 /dev/zero | tr '\\0' a; echo; echo done"),
                onLine = { _, line -> lines += line },
            ),
        )
        assertEquals(listOf("done"), lines)
    }

    @Test
    fun `a process running past its total timeout is stopped and reported as timed out`() = runBlocking {
        val started = System.nanoTime()
        assertFailsWith<ManagedProcessTimeoutException> {
            IpekManagedProcessRunner(PluginActivityReporterImpl(onSnapshot = {}), WorkerExecutionPolicy(), logger, gracefulShutdownMs = 200).run(
                ManagedProcessRequest(command = listOf("sleep", "30"), timeoutSeconds = 1),
            )
        }
        assertTrue(System.nanoTime() - started < 20_000_000_000L)
    }
}
