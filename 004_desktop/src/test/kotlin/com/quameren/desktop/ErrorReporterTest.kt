package com.quameren.desktop

import com.quameren.desktop.lifecycle.OpenOutcome
import com.quameren.desktop.lifecycle.SingleInstanceGuard
import java.awt.GraphicsEnvironment
import java.io.File
import java.nio.file.Files
import kotlin.system.exitProcess
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ErrorReporterTest {

    @Test
    fun `an error that no dialog can be shown for ends in quit, and the next error is reported again`() {
        // Tests run headless, so the crash dialog cannot open; the reporter falls back to quitting.
        assertTrue(GraphicsEnvironment.isHeadless())
        assertEquals(ExitAction.QUIT, ErrorReporter.reportError(null, IllegalStateException("boom")))
        // The re-entrancy guard is cleared after a failed dialog, so a later error takes the same path.
        assertEquals(ExitAction.QUIT, ErrorReporter.reportError(null, RuntimeException("again")))
    }

    @Test
    fun `restart starts the same program again, which becomes the running instance while this one still exits`() {
        val dir = Files.createTempDirectory("ipek-restart").toFile()
        // The test class path makes a command line far longer than the OS reports back for a process.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val first = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), RestartProbe::class.java.name, dir.path)
            // An agent set in the environment, as a user's own JAVA_TOOL_OPTIONS may hold one.
            .apply { environment()["JAVA_TOOL_OPTIONS"] = "-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:0" }
            .redirectErrorStream(true)
            .redirectOutput(File(dir, "probe.log"))
            .start()
        assertEquals(0, first.waitFor())
        val restarted = File(dir, "restarted")
        val deadline = System.currentTimeMillis() + 60_000
        while (!restarted.isFile && System.currentTimeMillis() < deadline) Thread.sleep(100)
        assertEquals("Primary", restarted.takeIf { it.isFile }?.readText(), File(dir, "probe.log").readText())
        dir.deleteRecursively()
    }
}

/** A program that takes the single-instance guard and, on its first start, restarts through [ErrorReporter]. */
object RestartProbe {
    @JvmStatic
    fun main(args: Array<String>) {
        val dir = File(args[0])
        val outcome = SingleInstanceGuard.acquire(File(dir, "app-data"), emptyList())
        if (File(dir, "started").exists()) {
            File(dir, "restarted").writeText(outcome::class.simpleName.orEmpty())
            exitProcess(0)
        }
        File(dir, "started").writeText("")
        // Like the app's own shutdown, this process takes its time to exit after the restart.
        Runtime.getRuntime().addShutdownHook(Thread { Thread.sleep(5_000) })
        ErrorReporter.restart((outcome as OpenOutcome.Primary).coordinator, args)
    }
}
