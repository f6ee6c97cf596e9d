package com.quameren.desktop.data.marketplace.workflows

import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A workflow exported to its portable form, written as a .ipekwf and read back by the package reader. */
class WorkflowPackageExporterTest {
    private val dir: File = Files.createTempDirectory("ipek-wf-export").toFile()

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    private val workflow = Workflow(
        id = "wf",
        name = "Merge",
        workers = listOf(
            WorkerInstance(
                id = "writer", workerTypeId = "com.example.writer", workerVersion = 2,
                config = WorkerConfig("writer-out", mapOf("title" to "Notes")),
            ),
            WorkerInstance(id = "merger", workerTypeId = "com.example.merger", workerVersion = 1, config = WorkerConfig("merger-out")),
        ),
        connections = listOf(WorkflowConnection("writer", "text", "merger", "text")),
    )

    private fun exportMarketplace(workflow: Workflow) = WorkflowPackageExporter(WorkerTypeRegistry())
        .exportPackage(workflow, PackageMode.MARKETPLACE_PACKAGE, dir, WorkflowExportOptions())

    @Test
    fun `an exported workflow package reads back with the same workers and connections`() {
        val result = exportMarketplace(workflow)
        assertTrue(result.hasNoErrors, result.errors.toString())

        val json = Json { encodeDefaults = true }
        val manifest = WorkflowPackageManifest(
            flowId = "merge", displayName = "Merge",
            requiredWorkers = result.portable.workers.map { WorkflowPackageWorkerDependency(it.pluginId, it.version!!) },
        )
        val file = File(dir, "merge.ipekwf")
        ZipOutputStream(file.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("manifest.json"))
            out.write(json.encodeToString(WorkflowPackageManifest.serializer(), manifest).toByteArray())
            out.closeEntry()
            out.putNextEntry(ZipEntry("workflow.json"))
            out.write(json.encodeToString(PortableWorkflow.serializer(), result.portable).toByteArray())
            out.closeEntry()
        }

        val read = WorkflowPackageReader().read(file)
        assertIs<WorkflowPackageResult.Success>(read)
        val portable = read.pkg.workflow
        assertEquals(result.portable.workers, portable.workers)
        assertEquals(result.portable.connections, portable.connections)
        assertEquals(listOf("w1", "w2"), portable.workers.map { it.ref })
        assertEquals(listOf("com.example.writer", "com.example.merger"), portable.workers.map { it.pluginId })
        assertEquals(PortableWorkflowConnection("w1", "text", "w2", "text"), portable.connections.single())
        assertEquals("Notes", portable.workers.first().config.parameters["title"])
    }

    @Test
    fun `a marketplace package refuses an unpinned worker and a credential-looking parameter the schema does not mark`() {
        val unpinned = workflow.copy(
            workers = listOf(
                workflow.workers[0].copy(workerVersion = null),
                workflow.workers[1].copy(config = WorkerConfig("merger-out", mapOf("apiKey" to "sk-123"))),
            ),
        )
        val errors = exportMarketplace(unpinned).errors
        assertTrue(errors.any { "no pinned version" in it }, errors.toString())
        assertTrue(errors.any { "'apiKey'" in it }, errors.toString())

        val allowed = WorkflowPackageExporter(WorkerTypeRegistry()).exportPackage(
            unpinned.copy(workers = listOf(workflow.workers[0], unpinned.workers[1])),
            PackageMode.MARKETPLACE_PACKAGE, dir, WorkflowExportOptions(allowSuspiciousParams = setOf("apiKey")),
        )
        assertTrue(allowed.hasNoErrors, allowed.errors.toString())
        assertTrue(allowed.warnings.any { "explicitly allowed" in it })
    }

    @Test
    fun `a marketplace package never carries the project database as a sample`() {
        File(dir, "project.db").writeText("db")
        val result = exportMarketplace(workflow.bindUserFiles("writer", "in", listOf("project.db")))
        assertTrue(result.errors.any { "app's own data" in it }, result.errors.toString())
        assertTrue(result.samplePlan.isEmpty(), result.samplePlan.toString())
    }

    @Test
    fun `a project package refuses a worker whose schema it cannot find`() {
        val withKey = workflow.copy(
            workers = listOf(workflow.workers[0], workflow.workers[1].copy(config = WorkerConfig("merger-out", mapOf("apiKey" to "sk-123")))),
        )
        val schemaless = WorkflowExportOptions(schemaFallback = { _, _ -> null })
        val result = WorkflowPackageExporter(WorkerTypeRegistry()).exportPackage(withKey, PackageMode.PROJECT_PACKAGE, dir, schemaless)
        // Without a schema a project package cannot tell keys from values, so it is blocked.
        assertTrue(result.errors.any { "keys" in it }, result.errors.toString())
    }
}
