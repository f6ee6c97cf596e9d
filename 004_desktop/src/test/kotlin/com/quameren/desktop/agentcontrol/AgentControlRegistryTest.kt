package com.quameren.desktop.agentcontrol

import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.workerplugin.WorkerPluginSourceManager
import com.quameren.desktop.mcp.IpekMcpAuditLog
import com.quameren.desktop.mcp.IpekMcpContextService
import com.quameren.desktop.mcp.IpekMcpPermission
import com.quameren.desktop.mcp.IpekMcpPermissions
import com.quameren.desktop.mcp.IpekMcpWorkerInspector
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.redaction.DocumentSnapshot
import com.quameren.desktop.redaction.ProjectPlanRepository
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.redaction.ReadOnlyToolRunner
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
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** The tools through the registry: routing to the worker source tools, the audit trail and permissions. */
class AgentControlRegistryTest {
    private class MemoryPlanRepository : ProjectPlanRepository {
        private val documents = mutableMapOf<String, DocumentSnapshot>()
        override suspend fun read(key: String): DocumentSnapshot? = documents[key]
        override suspend fun write(key: String, markdown: String) { documents[key] = DocumentSnapshot(markdown, 1L) }
        override suspend fun delete(key: String) { documents.remove(key) }
    }

    private val appData: File = Files.createTempDirectory("mcp-registry").toFile()
    private var previousAppData: String? = null

    @BeforeTest
    fun setUp() {
        previousAppData = System.setProperty("ipek.appDataDir", appData.absolutePath)
    }

    @AfterTest
    fun tearDown() {
        previousAppData?.let { System.setProperty("ipek.appDataDir", it) } ?: System.clearProperty("ipek.appDataDir")
        appData.deleteRecursively()
    }

    private val auditLog = IpekMcpAuditLog()
    private var permissions = IpekMcpPermissions.allEnabled()

    private fun registry(): AgentControlRegistry {
        val registry = WorkerTypeRegistry()
        val library = File(appData, "library")
        val packages = WorkerPluginPackageManager(Dispatchers.IO, library, provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO), appVersion = "1.0.0")
        val plugins = WorkerPluginManager(registry, ExecutorRegistry(), WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = packages)
        val sources = WorkerPluginSourceManager(Dispatchers.IO)
        return AgentControlRegistry(
            contextService = IpekMcpContextService(ReadOnlyToolRunner(emptyList()), ProjectPlanStore(MemoryPlanRepository(), NoopAnalytics, null)),
            workerSourceService = IpekMcpWorkerSourceService(
                sourceManager = sources,
                packageManager = packages,
                workerPluginManager = plugins,
                auditLog = auditLog,
                workerInspector = IpekMcpWorkerInspector(registry, packages, sources),
            ),
            permissionsProvider = { permissions },
        )
    }

    private val context = IpekActorContext(AgentControlChannel.EXTERNAL_MCP, clientName = "test")

    private fun args(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { (k, v) -> k to JsonPrimitive(v) })

    @Test
    fun `a worker source tool is routed, listed and its mutation audited`() = runBlocking {
        val registry = registry()
        assertTrue(registry.listAllTools().any { it.name == "create_worker_source" })

        val created = assertNotNull(registry.handleCall("create_worker_source", args("displayName" to "Audit Me"), context))
        assertFalse(created.isError, created.text)
        assertEquals("audit-me", created.structuredContent.jsonObject["sourceId"]!!.jsonPrimitive.content)

        assertNotNull(registry.handleCall("list_worker_sources", JsonObject(emptyMap()), context))
        assertEquals(listOf("create_worker_source"), auditLog.entries().map { it.toolName })
    }

    @Test
    fun `a tool whose permission is switched off is refused before it runs`() = runBlocking {
        permissions = IpekMcpPermissions.allEnabled().withPermission(IpekMcpPermission.RUN_WORKFLOWS, false)
        val registry = registry()
        assertFalse(registry.handleCall("create_worker_source", args("displayName" to "Gated"), context)!!.isError)

        val denied = assertNotNull(registry.handleCall("test_worker", args("workerId" to "gated"), context))
        assertTrue(denied.isError)
        assertTrue(denied.text.contains("Enable"), denied.text)
        assertTrue(auditLog.entries().none { it.toolName == "test_worker" })
    }
}
