package com.quameren.desktop.data.update

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The update feed is a loopback server; the running version comes from the app's version.txt (2026.8.30). */
class UpdateCheckerTest {
    @Volatile private var manifest = ""
    @Volatile private var userAgent: String? = null
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/releases/latest.json") { exchange ->
            userAgent = exchange.requestHeaders.getFirst("User-Agent")
            val body = manifest.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        start()
    }

    init {
        System.setProperty("ipek.updateManifestUrl", "http://127.0.0.1:${server.address.port}/releases/latest.json")
    }

    @AfterTest
    fun tearDown() = server.stop(0)

    private fun release(version: String) = """
        {"version":"v$version","html_url":"https://example.invalid/r/$version","notes":"Fixes",
         "assets":[
           {"name":"Ipek-$version.dmg","platform":"mac","url":"http://127.0.0.1/a.dmg","sha256":"ab","size":3},
           {"name":"Ipek-$version.msi","platform":"windows","url":"http://127.0.0.1/a.msi","sha256":"ab","size":3},
           {"name":"Ipek-$version.deb","platform":"linux","url":"http://127.0.0.1/a.deb","sha256":"ab","size":3}]}
    """.trimIndent()

    @Test
    fun `a newer release on the feed is offered with its platform asset`() = runBlocking {
        manifest = release("2026.9.0")
        val status = UpdateChecker().fetchLatest()
        assertIs<UpdateStatus.Available>(status)
        assertEquals("2026.9.0", status.info.version)
        assertEquals("Fixes", status.info.releaseNotes)
        assertEquals(3L, status.info.sizeBytes)
        assertEquals("Ipek/2026.8.30", userAgent)

        manifest = release("2026.8.30")
        assertEquals(UpdateStatus.UpToDate, UpdateChecker().fetchLatest())
        manifest = "not json"
        assertEquals(UpdateStatus.Failed, UpdateChecker().fetchLatest())
    }

    @Test
    fun `versions compare number by number and assets fall back to the extension`() {
        assertEquals(true, UpdateChecker.isNewerVersion("1.10.0", "1.9.3"))
        assertEquals(false, UpdateChecker.isNewerVersion("1.2", "1.2.0"))
        val untagged = """{"tag_name":"2.0.0","assets":[{"name":"x.deb","url":"u"}]}"""
        assertEquals("u", UpdateChecker().parseRelease(untagged, "1.0.0", "linux")?.downloadUrl)
        assertNull(UpdateChecker().parseRelease(untagged, "1.0.0", "windows"))
    }
}
