package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.data.marketplace.LoopbackCatalog
import com.quameren.desktop.data.marketplace.SignatureVerifier
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

/** Catalog project templates are listed and downloaded from a signed catalog on loopback. */
class CatalogProjectRepositoryTest {
    private val workDir: File = Files.createTempDirectory("ipek-catalog-projects").toFile()
    private val catalog = LoopbackCatalog(File(workDir, "server"))

    @AfterTest
    fun tearDown() {
        catalog.close()
        workDir.deleteRecursively()
    }

    @Test
    fun `templates are listed by name with their availability and a package is downloaded only when it verifies`() = runBlocking {
        val packageBytes = "project package".toByteArray()
        val sha = SignatureVerifier.sha256Hex(packageBytes)
        catalog.files["projects/invoices-2.ipekproj"] = packageBytes
        catalog.files["projects/invoices.json"] = """{"projectTemplateId":"invoices","displayName":"Invoices"}""".toByteArray()
        catalog.publish(
            """{"projects":[
                {"projectTemplateId":"zeta","displayName":"zeta notes"},
                {"projectTemplateId":"future","displayName":"Future","minAppVersion":"99.0.0",
                 "files":{"packageFile":{"url":"projects/invoices-2.ipekproj","sha256":"$sha"}}},
                {"projectTemplateId":"my proj/1","displayName":"Invoices","latestVersion":2,
                 "files":{"packageFile":{"url":"projects/invoices-2.ipekproj","sha256":"$sha"},
                          "listing":{"url":"projects/invoices.json","sha256":"${SignatureVerifier.sha256Hex(catalog.files["projects/invoices.json"]!!)}"}}}
            ]}"""
        )
        val repository = CatalogProjectRepository(catalog.cache(workDir), File(workDir, "downloads"), appVersion = "1.0.0")

        val listed = assertIs<ListingsState.Loaded>(repository.listProjects())
        assertEquals(true, listed.live)
        assertEquals(listOf("Future", "Invoices", "zeta notes"), listed.listings.map { it.entry.displayName })
        assertEquals(
            listOf(PackageAvailability.REQUIRES_APP_UPDATE, PackageAvailability.ADD, PackageAvailability.UNAVAILABLE),
            listed.listings.map { it.state },
        )

        val invoices = listed.listings[1].entry
        assertEquals("invoices", repository.loadListing(invoices)?.projectTemplateId)
        val file = repository.downloadPackage(invoices)!!
        assertEquals("my_proj_1-v2.ipekproj", file.name)
        assertEquals("project package", file.readText())
        assertNull(repository.downloadPackage(listed.listings[2].entry))

        // Changed bytes on the server no longer match the catalog's hash.
        catalog.files["projects/invoices-2.ipekproj"] = "tampered".toByteArray()
        assertNull(repository.downloadPackage(invoices))
        assertEquals("project package", file.readText())

        // Offline, the last verified index still lists the templates.
        catalog.files.remove("catalog/index.json")
        assertEquals(false, assertIs<ListingsState.Loaded>(repository.listProjects()).live)
    }
}
