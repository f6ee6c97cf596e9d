package com.quameren.desktop.domain.catalog

import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.CatalogResponse
import com.quameren.desktop.data.marketplace.CatalogFetcher
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.domain.marketplace.AvailabilityState
import com.quameren.desktop.domain.marketplace.InstallStatus
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.io.File
import java.nio.file.Files
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** The library's catalog view is read through the signed catalog cache, served from memory. */
class PluginCatalogRepositoryTest {
    private val workDir: File = Files.createTempDirectory("ipek-plugin-catalog").toFile()
    private val keyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val files = HashMap<String, ByteArray>()
    private val baseUrl = "https://catalog.invalid"

    // Serves the published files by path; anything else is a 404.
    private val fetcher = object : CatalogFetcher {
        override suspend fun fetch(url: String): CatalogResponse =
            files[url.removePrefix("$baseUrl/")]?.let { CatalogResponse(200, it) } ?: CatalogResponse(404, ByteArray(0))
    }

    @AfterTest
    fun tearDown() {
        workDir.deleteRecursively()
    }

    private fun publish(index: String) {
        val bytes = index.toByteArray()
        val signature = Signature.getInstance("Ed25519").apply { initSign(keyPair.private); update(bytes) }.sign()
        files["catalog/index.json"] = bytes
        files["catalog/index.json.sig"] = Base64.getEncoder().encode(signature)
    }

    private fun repository(root: File = workDir): PluginCatalogRepository {
        val cache = CatalogCache(
            baseUrl,
            SignatureVerifier(listOf(Base64.getEncoder().encodeToString(keyPair.public.encoded))),
            root,
            fetcher,
        )
        val packages = WorkerPluginPackageManager(workerLibraryDir = File(root, "workers"))
        return PluginCatalogRepository(cache, packages, apiVersion = 3, language = "1.0.0", appVersionCode = 2)
    }

    @Test
    fun `a live index becomes listings whose state follows the SDK range, and sources are hash-checked`() = runBlocking {
        val source = "class Sum".toByteArray()
        files["workers/sum.kt"] = source
        val sha = SignatureVerifier.sha256Hex(source)
        publish(
            """{"workers":[
                {"pluginId":"acme.sum","displayName":"Sum","latestVersion":2,"sdkMajor":3,
                 "files":{"source":{"url":"workers/sum.kt","sha256":"$sha"}}},
                {"pluginId":"acme.old","displayName":"Old","latestVersion":1,"sdkMajor":1,
                 "files":{"source":{"url":"workers/sum.kt","sha256":"${"00".repeat(32)}"}}}
            ]}"""
        )
        val repository = repository()

        val snapshot = repository.loadSnapshot()
        assertEquals(AvailabilityState.LIVE, snapshot.availability)
        assertEquals(
            listOf("acme.sum" to InstallStatus.GET, "acme.old" to InstallStatus.INCOMPATIBLE_SDK),
            snapshot.listings.map { it.entry.pluginId to it.state },
        )

        val (sum, old) = snapshot.listings.map { it.entry }
        assertEquals("class Sum", repository.loadListing(sum)?.sourceCode)
        // A source whose bytes do not match the indexed hash gives no details at all.
        assertNull(repository.loadListing(old))

        // With nothing published and no verified copy on disk, the snapshot is empty.
        files.clear()
        val offline = repository(File(workDir, "fresh")).loadSnapshot()
        assertEquals(AvailabilityState.UNAVAILABLE, offline.availability)
        assertEquals(emptyList(), offline.listings)
    }
}
