package com.quameren.desktop.lifecycle

import com.quameren.desktop.data.marketplace.LoopbackCatalog
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.domain.projectpackage.CatalogProjectRepository
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** What a second launch hands over reaches the package import of the running window. */
class OpenRequestReaderTest {
    private val dir: File = Files.createTempDirectory("ipek-open-requests").toFile()
    private val catalog = LoopbackCatalog(File(dir, "server"))
    private val guards = mutableListOf<SingleInstanceGuard>()

    @AfterTest
    fun tearDown() {
        guards.forEach { it.close() }
        catalog.close()
        while (OpenRequestQueue.poll() != null) Unit
        dir.deleteRecursively()
    }

    @Test
    fun `a package file and a template link handed over by a second launch open the package import one after the other`() = runBlocking {
        val packageFile = File(dir, "Plan.ipekproj").apply { writeText("{}") }
        val templateBytes = "newsletter package".toByteArray()
        catalog.files["projects/newsletter-1.ipekproj"] = templateBytes
        catalog.publish(
            """{"projects":[{"projectTemplateId":"newsletter","displayName":"Newsletter","latestVersion":1,
                "files":{"packageFile":{"url":"projects/newsletter-1.ipekproj","sha256":"${SignatureVerifier.sha256Hex(templateBytes)}"}}}]}""",
        )
        val appData = File(dir, "app-data")
        val first = assertIs<OpenOutcome.Primary>(SingleInstanceGuard.acquire(appData, emptyList())).coordinator.also { guards += it }
        first.setHandoffHandler(OpenRequestQueue::submit)

        val handed = OpenRequestQueue.filterArguments(arrayOf(packageFile.toURI().toString(), "ipek://template/newsletter"))
        assertEquals(OpenOutcome.FocusedExisting, SingleInstanceGuard.acquire(appData, handed))

        val opened = Channel<File>(Channel.UNLIMITED)
        val reader = OpenRequestReader(CatalogProjectRepository(catalog.cache(File(dir, "cache")), File(dir, "downloads"), appVersion = "1.0.0"))
        // Each package's import dialog stays open until a value on `closed`; the next request waits on the queue.
        val closed = Channel<Unit>()
        val job = launch { reader.run { opened.send(it); closed.receive() } }
        assertEquals(packageFile.absoluteFile, withTimeout(10_000) { opened.receive() })
        delay(500)
        assertTrue(opened.tryReceive().isFailure)
        closed.send(Unit)
        assertEquals("newsletter package", withTimeout(10_000) { opened.receive() }.readText())
        job.cancel()
    }
}
