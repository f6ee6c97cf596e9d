package com.quameren.desktop.mcp

import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.workerplugins.StampWorkerPackage
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The worker source tools, called by name as the MCP registry calls them. */
class IpekMcpWorkerSourceServiceTest {
    private val appData: File = Files.createTempDirectory("mcp-worker-source").toFile()
    private var previousAppData: String? = null
    private var previousWrapper: String? = null

    @BeforeTest
    fun setUp() {
        previousAppData = System.setProperty("ipek.appDataDir", appData.absolutePath)
        previousWrapper = System.setProperty("ipek.gradleWrapper", File("../stubs/gradle/gradlew").absolutePath)
    }

    @AfterTest
    fun tearDown() {
        previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        previousWrapper?.let { System.setProperty("ipek.gradleWrapper", it) } ?: System.clearProperty("ipek.gradleWrapper")
        appData.deleteRecursively()
    }

    private val registry = WorkerTypeRegistry()
    private val library = File(appData, "library")
    private val packages = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO),
        appVersion = "1.0.0",
    )
    private val plugins = WorkerPluginManager(
        workerTypeRegistry = registry,
        executorRegistry = ExecutorRegistry(),
        schemaExtractor = WorkerPluginSchemaExtractor(),
        settings = PropertiesSettings(Properties()),
        packageManager = packages,
    )
    private val sources = WorkerPluginSourceManager(Dispatchers.IO)
    private val service = IpekMcpWorkerSourceService(
        sourceManager = sources,
        packageManager = packages,
        workerPluginManager = plugins,
        workerInspector = IpekMcpWorkerInspector(registry, packages, sources),
    )

    private fun args(vararg pairs: Pair<String, Any>): JsonObject = JsonObject(
        pairs.associate { (key, value) ->
            key to when (value) {
                is Boolean -> JsonPrimitive(value)
                is Number -> JsonPrimitive(value)
                is JsonArray -> value
                else -> JsonPrimitive(value.toString())
            }
        },
    )

    private suspend fun call(tool: String, vararg pairs: Pair<String, Any>): IpekMcpWorkerSourceResult =
        assertNotNull(service.callTool(tool, args(*pairs), "test")).result

    @Test
    fun `a created source file is written with the hash it was read at and reads back`() = runBlocking {
        val created = call("create_worker_source", "displayName" to "CSV Splitter")
        assertTrue(created.ok, created.message)
        val sourceId = assertNotNull(created.sourceId)

        val read = call("read_worker_source_file", "sourceId" to sourceId, "path" to IpekMcpWorkerSourceService.PluginSourcePath)
        assertTrue(read.content!!.contains("name = \"CSV Splitter\""))

        val stale = call("write_worker_source_file", "sourceId" to sourceId, "path" to IpekMcpWorkerSourceService.PluginSourcePath, "content" to "// other")
        assertEquals("hash_mismatch", stale.errorCode)

        val newCode = read.content!!.replace("ran\")", "split\")")
        val written = call(
            "write_worker_source_file",
            "sourceId" to sourceId,
            "path" to IpekMcpWorkerSourceService.PluginSourcePath,
            "content" to newCode,
            "expectedHash" to read.contentHash!!,
        )
        assertTrue(written.ok, written.message)
        val reread = call("read_worker_source_file", "sourceId" to sourceId, "path" to IpekMcpWorkerSourceService.PluginSourcePath)
        assertEquals(newCode, reread.content)
        assertEquals(written.contentHash, reread.contentHash)

        val escape = call("read_worker_source_file", "sourceId" to sourceId, "path" to "../../secrets.txt")
        assertEquals("path_not_allowed", escape.errorCode)
    }

    @Test
    fun `the worker source file resource reads the percent-encoded path its template asks for`() = runBlocking {
        val sourceId = call("create_worker_source", "displayName" to "Encoded Path").sourceId!!
        val path = IpekMcpWorkerSourceService.PluginSourcePath.split('/').joinToString("%2F")
        val read = assertNotNull(service.readResource("ipek://worker-source/$sourceId/file/$path"))
        assertTrue(read.text.contains("name = \"Encoded Path\""), read.text)
    }

    @Test
    fun `a patch applies only when each find matches once`() = runBlocking {
        val sourceId = call("create_worker_source", "displayName" to "Patch Me").sourceId!!
        val path = IpekMcpWorkerSourceService.PluginSourcePath
        val hash = call("read_worker_source_file", "sourceId" to sourceId, "path" to path).contentHash!!
        fun edit(old: String, new: String) = JsonArray(listOf(JsonObject(mapOf("find" to JsonPrimitive(old), "replace" to JsonPrimitive(new)))))

        val ambiguous = call("patch_worker_source_file", "sourceId" to sourceId, "path" to path, "expectedHash" to hash, "edits" to edit("\"", "'"))
        assertEquals("edit_not_applied", ambiguous.errorCode)
        assertEquals(0, ambiguous.failedEditIndex)

        val patched = call("patch_worker_source_file", "sourceId" to sourceId, "path" to path, "expectedHash" to hash, "edits" to edit("category = \"General\"", "category = \"Data\""))
        assertTrue(patched.ok, patched.message)
        assertTrue(File(appData, "worker-sources").walk().any { it.name == "Plugin.kt" && it.readText().contains("category = \"Data\"") })
    }

    @Test
    fun `a source is built by Gradle as a task and its version installed`() = runBlocking {
        val sourceId = call("create_worker_source", "displayName" to "Echo Worker", "pluginId" to "com.example.echo-worker").sourceId!!
        val started = call("build_worker", "sourceId" to sourceId)
        assertTrue(started.ok, started.message)
        val taskId = assertNotNull(started.task).taskId

        val task = withTimeout(180_000) {
            var current = call("get_worker_task", "taskId" to taskId).task!!
            while (!current.terminal) {
                delay(250)
                current = call("get_worker_task", "taskId" to taskId).task!!
            }
            current
        }
        assertEquals("succeeded", task.status, task.error)

        val installed = call("install_worker_version", "sourceId" to sourceId)
        assertTrue(installed.ok, installed.message)
        assertEquals("installed", installed.install!!.status)
        assertNotNull(registry.list().firstOrNull { it.id == installed.install!!.runtimeWorkerTypeId })
        assertFalse(call("get_worker_build_status", "sourceId" to sourceId).versions.isEmpty())
    }

    @Test
    fun `the metadata of a draft version names that version while another version is registered`() = runBlocking {
        StampWorkerPackage.install(packages, File(appData, "stamp-build"), 1)
        assertTrue(call("get_worker_metadata", "workerId" to StampWorkerPackage.ID, "versionNumber" to 1).workerContract!!.registered)
        packages.createDraftVersion(StampWorkerPackage.ID, "Stamp", "// draft", "// gradle", "draft", 2, "")

        val contract = assertNotNull(call("get_worker_metadata", "workerId" to StampWorkerPackage.ID, "versionNumber" to 2).workerContract)
        assertEquals(Triple(2, "${StampWorkerPackage.ID}@v2", false), Triple(contract.versionNumber, contract.runtimeWorkerTypeId, contract.registered))
    }
}
