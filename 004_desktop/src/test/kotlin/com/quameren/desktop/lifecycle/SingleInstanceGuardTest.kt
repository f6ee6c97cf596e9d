package com.quameren.desktop.lifecycle

import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.Socket
import java.nio.file.Files
import java.util.Properties
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

class SingleInstanceGuardTest {
    private val appDataDir: File = Files.createTempDirectory("ipek-instance").toFile()
    private val guards = mutableListOf<SingleInstanceGuard>()

    @AfterTest
    fun tearDown() {
        guards.forEach { it.close() }
        appDataDir.deleteRecursively()
    }

    private fun primary(): SingleInstanceGuard {
        val outcome = SingleInstanceGuard.acquire(appDataDir, emptyList())
        assertIs<OpenOutcome.Primary>(outcome)
        return outcome.coordinator.also { guards += it }
    }

    @Test
    fun `a second launch hands its paths to the running instance and focuses it`() {
        val first = primary()
        val received = CopyOnWriteArrayList<String>()
        val focused = CountDownLatch(2)
        first.setHandoffHandler { received += it }
        first.setFocusHandler { focused.countDown() }

        val path = File(appDataDir, "Plan one.ipekproj").absolutePath
        val second = SingleInstanceGuard.acquire(appDataDir, listOf(path, "ipek://template/daily-report"))

        assertEquals(OpenOutcome.FocusedExisting, second)
        assertEquals(listOf(path, "ipek://template/daily-report"), received)
        assertTrue(focused.await(2, TimeUnit.SECONDS))
    }

    @Test
    fun `paths that arrive before a handler is set are replayed in order`() {
        val first = primary()
        assertEquals(OpenOutcome.FocusedExisting, SingleInstanceGuard.acquire(appDataDir, listOf("a.ipekproj")))
        assertEquals(OpenOutcome.FocusedExisting, SingleInstanceGuard.acquire(appDataDir, emptyList()))

        val received = mutableListOf<String>()
        first.setHandoffHandler { received += it }
        var focusCount = 0
        first.setFocusHandler { focusCount++ }

        assertEquals(listOf("a.ipekproj"), received)
        // The remembered focus request runs once, however many arrived early.
        assertEquals(1, focusCount)
    }

    @Test
    fun `a request with a wrong token is denied and nothing is handed over`() {
        val first = primary()
        val received = mutableListOf<String>()
        first.setHandoffHandler { received += it }
        val properties = Properties()
        File(appDataDir, "instance.properties").inputStream().use { properties.load(it) }

        val reply =
            Socket(InetAddress.getLoopbackAddress(), properties.getProperty("port").toInt()).use { socket ->
                socket.getOutputStream().write("FOCUS not-the-token\n".toByteArray())
                socket.getOutputStream().flush()
                BufferedReader(InputStreamReader(socket.getInputStream())).readLine()
            }

        assertEquals("DENIED", reply)
        assertTrue(received.isEmpty())
    }

    @Test
    fun `after the primary closes the next launch becomes primary and a stale endpoint fails cleanly`() {
        val first = primary()
        first.close()
        assertTrue(!File(appDataDir, "instance.properties").exists())

        primary()

        // A holder whose endpoint cannot be reached is reported as a failure, not as focused.
        File(appDataDir, "instance.properties").writeText("port=1\ntoken=x\npid=1\n")
        assertIs<OpenOutcome.Failed>(SingleInstanceGuard.acquire(appDataDir, listOf("b.ipekproj")))
    }
}
