package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogState
import com.quameren.desktop.data.marketplace.LoopbackCatalog
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.data.marketplace.echoCatalogPackage
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageWorkerDependency
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Workers are installed from a signed catalog served over HTTPS on loopback. */
class PluginInstallerTest {
    private val workDir: File = Files.createTempDirectory("ipek-install").toFile()
    private val catalog = LoopbackCatalog(File(workDir, "server"))
    private val files get() = catalog.files
    private val requests get() = catalog.requests

    @AfterTest
    fun tearDown() {
        catalog.close()
        workDir.deleteRecursively()
    }

    private fun publish(index: String) = catalog.publish(index)

    private fun manager(library: File) = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO),
        appVersion = "1.0.0",
    )

    private suspend fun packageBytes(): ByteArray = echoCatalogPackage(workDir)

    @Test
    fun `a catalog worker is downloaded, checked and merged into the library once`() = runBlocking {
        val bytes = packageBytes()
        files["workers/echo-1.ipek"] = bytes
        publish(
            """{"publishedAt":"today","workers":[{"pluginId":"run.ipek.echo","displayName":"Echo","latestVersion":1,
               "files":{"ipek":{"url":"workers/echo-1.ipek","sha256":"${SignatureVerifier.sha256Hex(bytes)}"}}},
              {"pluginId":"run.ipek.future","displayName":"Future","latestVersion":1,"minAppVersion":"99.0.0",
               "files":{"ipek":{"url":"workers/echo-1.ipek","sha256":"${SignatureVerifier.sha256Hex(bytes)}"}}}]}"""
        )
        val cache = catalog.cache(workDir)
        val index = assertIs<CatalogState.Live>(cache.load()).index
        val (echo, future) = index.workers
        val library = manager(File(workDir, "library"))
        val installer = PluginInstaller(cache, library, Dispatchers.IO, "1.0.0")

        assertEquals(PluginInstallResult.Installed("run.ipek.echo", 1, wasUpdate = false), installer.install(echo))
        assertEquals(listOf(1), library.getPackage("run.ipek.echo")!!.manifest.versions.map { it.versionNumber })
        assertEquals(PluginInstallResult.AlreadyInstalled("run.ipek.echo", 1), installer.install(echo))

        // A too-new requirement is refused before anything is fetched.
        val before = requests.get()
        val refused = assertIs<PluginInstallResult.Failed>(installer.install(future))
        assertTrue("requires Ipek 99.0.0" in refused.reason, refused.reason)
        assertEquals(before, requests.get())

        // Bytes that do not match the catalog's hash are never merged.
        files["workers/echo-1.ipek"] = bytes.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        val fresh = manager(File(workDir, "other-library"))
        assertEquals(
            PluginInstallResult.Failed("Download failed or the package hash did not verify"),
            PluginInstaller(cache, fresh, Dispatchers.IO, "1.0.0").install(echo),
        )
        assertTrue(fresh.listPackages().isEmpty())
    }

    @Test
    fun `workflow dependencies are downloaded when missing and reported when they cannot be had`() = runBlocking {
        val bytes = packageBytes()
        files["workers/echo-1.ipek"] = bytes
        val cache = catalog.cache(workDir)
        val library = manager(File(workDir, "library"))
        val ref = com.quameren.desktop.data.marketplace.CatalogFileRef("workers/echo-1.ipek", SignatureVerifier.sha256Hex(bytes))
        val echo = WorkflowPackageWorkerDependency(pluginId = "run.ipek.echo", version = 1, packageFile = ref)
        val missing = WorkflowPackageWorkerDependency(pluginId = "run.ipek.absent", version = 2)

        val resolution = WorkerDependencyInstaller(cache, library).installAll(listOf(echo, missing))
        val (downloaded, failed) = resolution.outcomes
        assertEquals(WorkflowDependencyOutcome.Downloaded(echo, wasUpdate = false), downloaded)
        assertIs<WorkflowDependencyOutcome.Failed>(failed)
        assertTrue("not installed" in failed.reason)
        assertEquals(listOf(1), library.getPackage("run.ipek.echo")!!.manifest.versions.map { it.versionNumber })

        // The built version is in the library now, and the dependency names no other download.
        val again = WorkerDependencyInstaller(cache, library).installAll(listOf(echo.copy(packageFile = null)))
        assertEquals(listOf<WorkflowDependencyOutcome>(WorkflowDependencyOutcome.AlreadyInstalled(echo.copy(packageFile = null))), again.outcomes)
    }
}
