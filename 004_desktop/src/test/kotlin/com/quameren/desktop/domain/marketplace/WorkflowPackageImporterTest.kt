package com.quameren.desktop.domain.marketplace

import com.quameren.desktop.data.marketplace.CatalogState
import com.quameren.desktop.data.marketplace.LoopbackCatalog
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.data.marketplace.workflows.PackageMode
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import com.quameren.desktop.data.marketplace.workflows.WorkflowExportOptions
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageExporter
import com.quameren.desktop.data.marketplace.workflows.WorkflowPackageManifest
import com.quameren.desktop.data.workflow.ProjectRepositoryImpl
import com.quameren.desktop.data.workflow.SettingsPreferenceStore
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.russhwolf.settings.PropertiesSettings
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json

/** A Marketplace workflow package is downloaded from a signed loopback catalog and added to a project workflow. */
class WorkflowPackageImporterTest {
    private val workDir: File = Files.createTempDirectory("ipek-wf-import").toFile()
    private val catalog = LoopbackCatalog(File(workDir, "server"))
    private val databases = ProjectDatabaseManager()

    @AfterTest
    fun tearDown() {
        catalog.close()
        databases.closeAll()
        workDir.deleteRecursively()
    }

    private fun packageBytes(): ByteArray {
        val portable = WorkflowPackageExporter(WorkerTypeRegistry()).exportPackage(
            Workflow(
                id = "source",
                name = "Report",
                workers = listOf(
                    WorkerInstance(id = "reader", workerTypeId = "com.example.reader", workerVersion = 1, config = WorkerConfig("reader-out", mapOf("path" to "input.csv"))),
                ),
            ),
            PackageMode.MARKETPLACE_PACKAGE,
            workDir,
            WorkflowExportOptions(),
        ).portable
        val json = Json { encodeDefaults = true }
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            fun put(name: String, bytes: ByteArray) { zip.putNextEntry(ZipEntry(name)); zip.write(bytes); zip.closeEntry() }
            put("manifest.json", json.encodeToString(WorkflowPackageManifest.serializer(), WorkflowPackageManifest(flowId = "acme.report", displayName = "Report", version = 3)).toByteArray())
            put("workflow.json", json.encodeToString(PortableWorkflow.serializer(), portable).toByteArray())
            put("samples/input.csv", "a,b\n1,2\n".toByteArray())
        }
        return out.toByteArray()
    }

    private fun publish(sha: String, minAppVersion: String? = null) {
        catalog.publish(
            """{"workflows":[{"flowId":"acme.report","displayName":"Report","latestVersion":3,
                ${minAppVersion?.let { "\"minAppVersion\":\"$it\"," } ?: ""}
                "files":{"packageFile":{"url":"workflows/report.ipekwf","sha256":"$sha"}}}]}""",
        )
    }

    @Test
    fun `a catalog workflow is added to a project workflow with its samples, and a bad hash or a newer app floor is refused`() = runBlocking {
        val bytes = packageBytes()
        catalog.files["workflows/report.ipekwf"] = bytes
        val projects = ProjectRepositoryImpl(SettingsPreferenceStore(PropertiesSettings(Properties())), databases, { AutoCloseable {} }, {})
        val project = projects.createProject("Reports", File(workDir, "projects").apply { mkdirs() }.absolutePath).getOrThrow()
        val workflows = databases.acquireExisting(project).workflowRepository
        workflows.saveWorkflow(Workflow(id = "target", name = "Monthly"))
        val cache = catalog.cache(File(workDir, "cache"))
        val packages = WorkerPluginPackageManager(workerLibraryDir = File(workDir, "workers"))
        val importer = WorkflowPackageImporter(cache, workflows, WorkerDependencyInstaller(cache, packages), appVersion = "1.0.0")
        suspend fun entry() = assertIs<CatalogState.Live>(cache.load()).index.workflows.single()
        val projectRoot = File(project.folderPath)

        publish(SignatureVerifier.sha256Hex(bytes))
        val added = assertIs<WorkflowInstallOutcome.WorkflowInstallAdded>(importer.importWorkflow(entry(), "target", projectRoot))
        val saved = workflows.findWorkflow("target")!!
        assertEquals(listOf("com.example.reader"), saved.workers.map { it.workerPluginId })
        assertEquals(added.addedWorkerIds, saved.workers.map { it.id })
        val samples = File(added.checklist.sampleImportDir!!)
        assertTrue(samples.path.startsWith(File(projectRoot, "imports/workflows/report/v3").path), samples.path)
        assertEquals("a,b\n1,2\n", File(samples, "input.csv").readText())

        publish("00".repeat(32))
        val tampered = assertIs<WorkflowInstallOutcome.WorkflowInstallFailed>(importer.importWorkflow(entry(), "target", projectRoot))
        assertEquals("download", tampered.failedStage)

        publish(SignatureVerifier.sha256Hex(bytes), minAppVersion = "99.0.0")
        val before = catalog.requests.get()
        val tooNew = assertIs<WorkflowInstallOutcome.WorkflowInstallFailed>(importer.importWorkflow(entry(), "target", projectRoot))
        assertEquals("package", tooNew.failedStage)
        // Only the index and its signature were fetched; the package was never downloaded.
        assertEquals(before + 2, catalog.requests.get())
        assertEquals(1, workflows.findWorkflow("target")!!.workers.size)
    }
}
