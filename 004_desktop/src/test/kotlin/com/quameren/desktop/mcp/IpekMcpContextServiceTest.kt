package com.quameren.desktop.mcp

import com.quameren.desktop.analytics.NoopAnalytics
import com.quameren.desktop.domain.marketplace.AvailabilityState
import com.quameren.desktop.domain.marketplace.MarketplaceListingsResult
import com.quameren.desktop.redaction.DesignerFlowController
import com.quameren.desktop.redaction.DocumentSnapshot
import com.quameren.desktop.redaction.ProjectPlanRepository
import com.quameren.desktop.redaction.ProjectPlanStore
import com.quameren.desktop.redaction.ReadOnlyToolRunner
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The context tools — the Project document read and patch, and the marketplace context block. */
class IpekMcpContextServiceTest {
    // Keyed Markdown documents of one open project, held in memory.
    private class MemoryPlanRepository : ProjectPlanRepository {
        val documents = mutableMapOf<String, DocumentSnapshot>()
        override suspend fun read(key: String): DocumentSnapshot? = documents[key]
        override suspend fun write(key: String, markdown: String) { documents[key] = DocumentSnapshot(markdown, System.currentTimeMillis()) }
        override suspend fun delete(key: String) { documents.remove(key) }
    }

    private val repository = MemoryPlanRepository()
    private var catalogLoads = 0
    private val designer = DesignerFlowController(catalog = {
        catalogLoads++
        MarketplaceListingsResult(emptyList(), AvailabilityState.LIVE, emptyList(), emptyList())
    })
    private val auditLog = IpekMcpAuditLog()
    private val service = IpekMcpContextService(
        toolRunner = ReadOnlyToolRunner(contextProviders = listOf(designer)),
        planStore = ProjectPlanStore(repository, NoopAnalytics, null),
        auditLog = auditLog,
        designer = designer,
    )

    private fun args(vararg pairs: Pair<String, Any>) = JsonObject(
        pairs.associate { (key, value) -> key to if (value is Boolean) JsonPrimitive(value) else JsonPrimitive(value.toString()) },
    )

    @Test
    fun `a patch with the read revision replaces one section and the read shows it`() = runBlocking {
        repository.write("project_plan_markdown", "# Plan\n\n## Goals\nOld goal\n\n## Notes\nKeep me")
        val read = assertNotNull(service.readTool("get_project_document"))
        assertTrue(read.ok)
        val revision = assertNotNull(read.contentHash)

        val patched = assertNotNull(
            service.readTool(
                "patch_project_document",
                args("expectedRevision" to revision, "confirmPatch" to true, "section" to "Goals", "markdown" to "New goal"),
            ),
        )
        assertTrue(patched.ok, patched.message)
        assertEquals("# Plan\n\n## Goals\n\nNew goal\n## Notes\nKeep me", repository.documents["project_plan_markdown"]!!.markdown)

        val section = assertNotNull(service.readTool("get_project_document", args("responseView" to "section", "section" to "Notes")))
        assertEquals("## Notes\nKeep me", section.blocks.single().content)
        assertEquals(listOf(true), auditLog.entries().map { it.ok })
    }

    @Test
    fun `a patch of a heading in a non-Latin script replaces that section only`() = runBlocking {
        repository.write("project_plan_markdown", "# План\n\n## Цели\nСтарая цель\n\n## Заметки\nСохрани меня")
        val revision = assertNotNull(service.readTool("get_project_document")?.contentHash)

        val patched = assertNotNull(
            service.readTool(
                "patch_project_document",
                args("expectedRevision" to revision, "confirmPatch" to true, "section" to "Цели", "markdown" to "Новая цель"),
            ),
        )
        assertTrue(patched.ok, patched.message)
        assertEquals("# План\n\n## Цели\n\nНовая цель\n## Заметки\nСохрани меня", repository.documents["project_plan_markdown"]!!.markdown)
    }

    @Test
    fun `a stale revision or a missing confirmation leaves the document unchanged`() = runBlocking {
        repository.write("project_plan_markdown", "# Plan")
        val stale = assertNotNull(service.readTool("patch_project_document", args("expectedRevision" to "old", "confirmPatch" to true, "markdown" to "# Other")))
        assertEquals("revision_mismatch", stale.errorCode)
        val revision = service.readTool("get_project_document")!!.contentHash!!
        val unconfirmed = assertNotNull(service.readTool("patch_project_document", args("expectedRevision" to revision, "markdown" to "# Other")))
        assertEquals("confirmation_required", unconfirmed.errorCode)
        val unknownSection = assertNotNull(
            service.readTool("patch_project_document", args("expectedRevision" to revision, "confirmPatch" to true, "section" to "Missing", "markdown" to "x")),
        )
        assertEquals("section_not_found", unknownSection.errorCode)
        assertEquals("# Plan", repository.documents["project_plan_markdown"]!!.markdown)
        assertFalse(auditLog.entries().any { it.ok })
    }

    @Test
    fun `the marketplace tool loads the catalog and answers through the tool runner's providers`() = runBlocking {
        val result = assertNotNull(service.readTool(IpekMcpContextService.MarketplaceCatalogToolName))
        assertEquals(1, catalogLoads)
        assertTrue(result.ok)
        assertEquals("marketplace", result.blocks.single().id)
        assertTrue(result.blocks.single().content.startsWith("Availability: LIVE"))
        assertTrue(service.listTools().any { it.name == IpekMcpContextService.MarketplaceCatalogToolName && it.openWorldHint })
        assertNull(service.readTool("no_such_tool"))
    }

    @Test
    fun `the guide answers its map, one topic and a search, and rejects an unknown topic`() = runBlocking {
        val map = assertNotNull(service.readTool("get_ipek_guide"))
        assertTrue(map.ok)
        IpekAgentHandbook.TopicIds.drop(1).forEach { id -> assertTrue(map.blocks.single().content.contains("`$id`"), id) }

        val topic = assertNotNull(service.readResource("ipek://guide/project-db"))
        assertTrue(topic.blocks.single().content.contains("planToken"))

        val search = assertNotNull(service.readTool("get_ipek_guide", args("query" to "hash_mismatch")))
        assertEquals("troubleshooting", search.nextActions.first().arguments["topic"].toString().trim('"'))

        assertEquals("invalid_argument", service.readTool("get_ipek_guide", args("topic" to "nope"))!!.errorCode)
        assertEquals(IpekAgentHandbook.TopicIds.size - 1, service.listResources().count { it.uri.startsWith("ipek://guide/") })
    }

    @Test
    fun `the SDK reference lists the bundled SDK declarations and returns one by name`() = runBlocking {
        val index = assertNotNull(service.readTool("get_worker_sdk_rules", args("section" to "sdk_index")))
        assertTrue(index.blocks.single().content.contains("com/quameren/workerplugin/sdk/ExecutionContext.kt"))

        val symbol = assertNotNull(service.readTool("get_worker_sdk_rules", args("symbol" to "ExecutionContext")))
        assertTrue(symbol.ok, symbol.message)
        assertTrue(symbol.blocks.single().content.contains("class ExecutionContext"))

        val unknown = assertNotNull(service.readTool("get_worker_sdk_rules", args("symbol" to "NoSuchThing")))
        assertEquals("invalid_argument", unknown.errorCode)
        val authoring = assertNotNull(service.readTool("get_worker_sdk_rules", args("section" to "authoring")))
        assertTrue(authoring.ok && authoring.blocks.single().content.isNotBlank())
    }

    @Test
    fun `the SDK reference returns the fun interface WorkerExecutor with its member`() = runBlocking {
        val symbol = assertNotNull(service.readTool("get_worker_sdk_rules", args("symbol" to "WorkerExecutor")))
        assertTrue(symbol.ok, symbol.message)
        assertTrue(symbol.blocks.single().content.contains("suspend fun execute(context: ExecutionContext): ExecutionResult"), symbol.blocks.single().content)
    }
}
