package com.quameren.desktop.ui.screens.library

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.marketplace.LoopbackCatalog
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.data.marketplace.echoCatalogPackage
import com.quameren.desktop.domain.catalog.PluginCatalogRepository
import com.quameren.desktop.domain.marketplace.CatalogStore
import com.quameren.desktop.domain.marketplace.InstallStatus
import com.quameren.desktop.domain.marketplace.PluginInstaller
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.ui.screens.builder.addtocanvas.WorkerListHelper
import com.quameren.desktop.ui.screens.builder.addtocanvas.toPickerCard
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.runBlocking

/** The library's install, update check, browse and remove paths over a signed loopback catalog. */
class LibraryScreenTest {
    private val workDir: File = Files.createTempDirectory("ipek-library").toFile()
    private val catalog = LoopbackCatalog(File(workDir, "server"))
    private val library = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = File(workDir, "library"),
        provenanceStore = WorkerProvenanceStore(File(workDir, "library"), Dispatchers.IO),
        appVersion = "1.0.0",
    )
    private val snackbarScope = CoroutineScope(Dispatchers.Unconfined + SupervisorJob())

    @AfterTest
    fun tearDown() {
        snackbarScope.cancel()
        catalog.close()
        workDir.deleteRecursively()
    }

    private fun publishEcho(bytes: ByteArray, latestVersion: Int) = catalog.publish(
        """{"publishedAt":"today","workers":[{"pluginId":"run.ipek.echo","displayName":"Echo","category":"Text",
           "latestVersion":$latestVersion,
           "files":{"ipek":{"url":"workers/echo-1.ipek","sha256":"${SignatureVerifier.sha256Hex(bytes)}"}}}]}"""
    )

    private fun store(cacheDir: String) =
        CatalogStore(PluginCatalogRepository(catalog.cache(File(workDir, cacheDir)), library, 3, "en", 2))

    @Test
    fun `a Marketplace worker is installed from the library, then shown an update, then removed`() = runBlocking {
        val bytes = echoCatalogPackage(File(workDir, "authoring"))
        catalog.files["workers/echo-1.ipek"] = bytes
        publishEcho(bytes, latestVersion = 1)
        val cache = catalog.cache(File(workDir, "cache"))
        val listing = CatalogStore(PluginCatalogRepository(cache, library, 3, "en", 2)).load().listings.single()
        assertEquals(InstallStatus.GET, listing.state)

        // The install job clears the listing's pending mark and bumps both counters.
        val pending = mutableStateListOf(listing.pluginId)
        val installed = mutableStateOf(0)
        val completed = mutableStateOf(0)
        val snackbar = SnackbarHostState()
        InstallWorkerJob(NoopAnalytics, listing, PluginInstaller(cache, library, Dispatchers.IO, "1.0.0"), pending, snackbarScope, snackbar, installed, completed)()
        assertTrue(pending.isEmpty())
        assertEquals(1 to 1, installed.value to completed.value)
        assertEquals("Installed “Echo”", snackbar.currentSnackbarData?.visuals?.message)
        assertEquals(listOf(1), library.getPackage("run.ipek.echo")!!.manifest.versions.map { it.versionNumber })

        // Once the catalog offers v2, the installed worker's update check says so.
        publishEcho(bytes, latestVersion = 2)
        val moved = store("cache2").load().listings
        assertEquals(InstallStatus.UPDATE, moved.single().state)
        assertEquals("Version 2 of Echo is available in the Marketplace.", catalogUpdateMessage(moved, "run.ipek.echo"))

        // Removing unloads and deletes the package; both counters move so the lists reload.
        val plugins = WorkerPluginManager(WorkerTypeRegistry(), ExecutorRegistry(), WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = library)
        val removeSnackbar = SnackbarHostState()
        DeleteWorkerPackageLambda(plugins, "run.ipek.echo", library, installed, completed, snackbarScope, removeSnackbar)(snackbarScope)
        assertNull(library.getPackage("run.ipek.echo"))
        assertEquals(2 to 2, installed.value to completed.value)
        assertEquals("Removed worker", removeSnackbar.currentSnackbarData?.visuals?.message)
    }

    @Test
    fun `installed workers are browsed as cards, searched and grouped, and an unlisted one has no update`() = runBlocking {
        val bytes = echoCatalogPackage(File(workDir, "authoring"))
        catalog.files["workers/echo-1.ipek"] = bytes
        publishEcho(bytes, latestVersion = 1)
        val cache = catalog.cache(File(workDir, "cache"))
        PluginInstaller(cache, library, Dispatchers.IO, "1.0.0").install(cache.load().let { (it as com.quameren.desktop.data.marketplace.CatalogState.Live).index.workers.single() })

        val cards = library.listPackages().map { pkg ->
            toPickerCard(pkg, library.originOf(pkg.manifest.workerPluginId), library.provenanceOf(pkg.manifest.workerPluginId)?.catalogVersions?.toSet() ?: emptySet())
        }
        val echo = cards.single()
        assertEquals("run.ipek.echo", echo.pluginId)
        assertEquals(listOf(1), echo.builtVersions)
        assertEquals(1, echo.resolvedVersion)

        assertEquals(listOf(echo), WorkerListHelper.filterByCategoryAndQuery(cards, "__all__", "ECHO"))
        assertTrue(WorkerListHelper.filterByCategoryAndQuery(cards, "__all__", "mailer").isEmpty())
        assertEquals(cards.size, WorkerListHelper.groupByCategory(cards).first().count)

        assertEquals("run.ipek.other is not listed in the Marketplace catalog.", catalogUpdateMessage(store("cache2").load().listings, "run.ipek.other"))
        assertEquals("No newer version of Echo in the Marketplace.", catalogUpdateMessage(store("cache3").load().listings, "run.ipek.echo"))
    }

    @Test
    fun `a local worker package is imported as a copy, and a file that is no package is refused`() = runBlocking {
        echoCatalogPackage(File(workDir, "authoring"))
        val picked = File(workDir, "Downloads/echo.ipek").apply { parentFile.mkdirs() }
        File(workDir, "authoring").walk().single { it.isFile && it.extension == "ipek" }.copyTo(picked)
        val conflict = mutableStateOf<PendingImportConfirm?>(null)
        val revision = mutableStateOf(0)
        val snackbar = SnackbarHostState()

        importPackage(snackbarScope, library, conflict, revision, snackbar, picked)
        waitUntil { revision.value == 1 && snackbar.currentSnackbarData != null }
        assertEquals("Imported: Echo", snackbar.currentSnackbarData?.visuals?.message)
        assertTrue(picked.isFile, "the user's file stays where it was")
        assertEquals(listOf(1), library.getPackage("com.example.echo")!!.manifest.versions.map { it.versionNumber })
        assertNull(conflict.value)

        val notes = File(workDir, "Downloads/notes.txt").apply { writeText("not a worker") }
        val refused = SnackbarHostState()
        importPackage(snackbarScope, library, conflict, revision, refused, notes)
        waitUntil { refused.currentSnackbarData != null }
        assertEquals("Expected .ipek worker package", refused.currentSnackbarData?.visuals?.message)
        assertEquals(1, revision.value)
    }

    private suspend fun waitUntil(condition: () -> Boolean) {
        withTimeout(10_000) { while (!condition()) delay(20) }
    }
}
