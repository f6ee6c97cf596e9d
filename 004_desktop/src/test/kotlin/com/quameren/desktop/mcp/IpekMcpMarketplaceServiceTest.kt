package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.HttpCatalogFetcher
import com.quameren.desktop.data.marketplace.SignatureVerifier
import com.quameren.desktop.domain.catalog.PluginCatalogRepository
import com.quameren.desktop.domain.marketplace.PluginInstaller
import com.quameren.desktop.data.marketplace.workflows.PortableRequiredCredential
import com.quameren.desktop.domain.marketplace.WorkflowDependencyNote
import com.quameren.desktop.domain.marketplace.WorkflowInstallOutcome
import com.quameren.desktop.domain.marketplace.WorkflowSetupChecklist
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.io.File
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The MCP Marketplace tools read the catalog served by the CDN stand-in (stubs/marketplace-cdn),
 * started on loopback for the test.
 */
class IpekMcpMarketplaceServiceTest {
    private val workDir: File = Files.createTempDirectory("ipek-mcp-marketplace").toFile()
    private val served = File(workDir, "cdn").apply { mkdirs() }
    private val state = File(workDir, "cdn-state")
    private val previousContext: SSLContext = SSLContext.getDefault()
    private var standIn: Process? = null

    @AfterTest
    fun tearDown() {
        standIn?.let { it.destroy(); it.waitFor(10, TimeUnit.SECONDS) }
        SSLContext.setDefault(previousContext)
        workDir.deleteRecursively()
    }

    /** Starts the stand-in on a free port; returns its base URL and the key it signs with. */
    private fun startStandIn(): Pair<String, String> {
        val script = generateSequence(File("").absoluteFile) { it.parentFile }
            .map { File(it, "stubs/marketplace-cdn/CdnStandIn.java") }
            .first { it.isFile }
        val java = File(System.getProperty("java.home"), "bin/java").path
        val process = ProcessBuilder(java, script.path, served.path, "0", state.path).redirectErrorStream(true).start()
        standIn = process
        val lines = process.inputStream.bufferedReader()
        var base: String? = null
        var key: String? = null
        while (base == null || key == null) {
            val line = lines.readLine() ?: error("the CDN stand-in stopped before it was serving")
            line.substringAfter("-Dipek.catalogBaseUrl=", "").takeIf { it.isNotEmpty() }?.let { base = it }
            line.substringAfter("-Dipek.catalogPublicKeys=", "").takeIf { it.isNotEmpty() }?.let { key = it }
        }
        // Trust the stand-in's self-signed certificate for this test's HTTPS calls.
        val trust = KeyStore.getInstance("PKCS12").apply {
            File(state, "tls.p12").inputStream().use { load(it, "standin".toCharArray()) }
        }
        SSLContext.setDefault(
            SSLContext.getInstance("TLS").apply {
                init(null, TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trust) }.trustManagers, null)
            },
        )
        return base!! to key!!
    }

    private fun service(
        base: String,
        key: String,
        added: WorkflowInstallOutcome = WorkflowInstallOutcome.WorkflowInstallFailed("not used here", "add"),
    ): IpekMcpMarketplaceService {
        val cache = CatalogCache(base, SignatureVerifier(listOf(key)), File(workDir, "cache"), HttpCatalogFetcher())
        val packages = WorkerPluginPackageManager(workerLibraryDir = File(workDir, "workers"))
        return IpekMcpMarketplaceService(
            catalogRepository = PluginCatalogRepository(cache, packages, apiVersion = 3, language = "1.0.0", appVersionCode = 2),
            packageManager = packages,
            catalogUseCase = PluginInstaller(cache, packages),
            importWorkflow = { _, _ -> added },
            analyticsTracker = NoopAnalytics,
            auditLog = null,
            isMarketplaceAccessAllowed = { false },
            getProjectWorkflows = { listOfNotNull((added as? WorkflowInstallOutcome.WorkflowInstallAdded)?.workflow) },
            resolveProjectScope = { null },
        )
    }

    private fun publishIndex() {
        File(served, "catalog").mkdirs()
        File(served, "catalog/index.json").writeText(
            """{"workers":[
                {"pluginId":"acme.csv-reader","displayName":"CSV Reader","description":"Reads rows from a CSV file",
                 "category":"Data","tags":["csv","table"],"latestVersion":2,"sdkMajor":3},
                {"pluginId":"acme.mailer","displayName":"Mailer","description":"Sends an email","category":"Messaging",
                 "latestVersion":1,"sdkMajor":3}
               ],
               "workflows":[{"flowId":"acme.csv-report","displayName":"CSV report","description":"Summarises a CSV file",
                 "latestVersion":1,"workers":[{"pluginId":"acme.csv-reader","version":2}]}],
               "projects":[{"projectTemplateId":"run.ipek.project.newsletter","displayName":"Newsletter","latestVersion":1}]
            }""",
        )
    }

    private fun args(vararg pairs: Pair<String, Any>) =
        JsonObject(pairs.associate { (k, v) -> k to if (v is Number) JsonPrimitive(v) else JsonPrimitive(v.toString()) })

    @Test
    fun `search_marketplace finds the stand-in catalog's workers and workflows by every query word`() = runBlocking {
        publishIndex()
        val (base, key) = startStandIn()
        val service = service(base, key)

        val found = service.callTool("search_marketplace", args("query" to "csv"), "test")!!
        assertTrue(found.result.ok, found.asText())
        assertEquals("live", found.result.availability)
        assertEquals(listOf("worker" to "acme.csv-reader", "workflow" to "acme.csv-report"), found.result.items.map { it.kind to it.id })
        assertEquals("get", found.result.items.first().state)

        val narrowed = service.callTool("search_marketplace", args("query" to "csv rows"), "test")!!
        assertEquals(listOf("acme.csv-reader"), narrowed.result.items.map { it.id })

        val limited = service.callTool("search_marketplace", args("limit" to 2), "test")!!
        assertEquals(4, limited.result.totalMatches)
        assertEquals(2, limited.result.items.size)
        assertTrue(limited.result.truncated)

        val listing = service.callTool("get_marketplace_listing", args("id" to "acme.csv-report"), "test")!!
        assertEquals(listOf("acme.csv-reader" to false), listing.result.listing!!.dependencies.map { it.pluginId to it.installed })
    }

    @Test
    fun `an index whose signature does not verify is not listed, and a bad kind or unknown tool is refused`() = runBlocking {
        publishIndex()
        // A signature file on disk is served as it is instead of being made by the stand-in.
        File(served, "catalog/index.json.sig").writeText("AAAA")
        val (base, key) = startStandIn()
        val service = service(base, key)

        val found = service.callTool("search_marketplace", args("query" to "csv"), "test")!!
        assertTrue(found.result.ok)
        assertEquals("unavailable", found.result.availability)
        assertTrue(found.result.items.isEmpty())

        val badKind = service.callTool("search_marketplace", args("kind" to "plugin"), "test")!!
        assertFalse(badKind.result.ok)
        assertTrue(badKind.isError)
        assertEquals("invalid_argument", badKind.result.errorCode)

        assertEquals(null, service.callTool("list_workflows", args(), "test"))
    }

    @Test
    fun `add_marketplace_workflow reports the setup checklist of the added workflow`() = runBlocking {
        publishIndex()
        val (base, key) = startStandIn()
        val workflow = Workflow(id = "target", name = "Monthly")
        val checklist = WorkflowSetupChecklist(
            sampleImportDir = "/projects/reports/imports/workflows/csv-report/v1",
            requiredCredentials = listOf(PortableRequiredCredential(worker = "mailer", paramPath = listOf("smtp", "password"))),
            dependencies = listOf(WorkflowDependencyNote("acme.csv-reader", 2, "CSV Reader", "downloaded")),
            warnings = listOf("The sample is small."),
        )
        val service = service(base, key, WorkflowInstallOutcome.WorkflowInstallAdded(workflow, listOf("reader"), checklist))

        val added = service.callTool("add_marketplace_workflow", args("flowId" to "acme.csv-report", "workflowId" to "target"), "test")!!
        val report = added.result.install!!
        assertTrue(added.result.ok, added.asText())
        assertEquals(listOf("CSV Reader acme.csv-reader v2: downloaded"), report.dependencies)
        assertEquals(listOf("smtp.password (worker mailer)"), report.requiredCredentials)
        assertEquals(checklist.sampleImportDir, report.sampleImportDir)
        assertEquals(checklist.warnings, report.warnings)
    }
}
