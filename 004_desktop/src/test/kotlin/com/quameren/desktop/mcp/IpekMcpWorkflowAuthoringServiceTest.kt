package com.quameren.desktop.mcp

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.ui.graphics.Color
import com.quameren.desktop.database.ProjectDatabaseLease
import com.quameren.desktop.database.ProjectDatabaseManager
import com.quameren.desktop.domain.models.builder.ArtifactFactKind
import com.quameren.desktop.domain.models.builder.ControlOutputRef
import com.quameren.desktop.domain.models.builder.PredicateClause
import com.quameren.desktop.domain.models.builder.PredicateCombinator
import com.quameren.desktop.domain.models.builder.PredicateGroup
import com.quameren.desktop.domain.models.builder.PredicateOperand
import com.quameren.desktop.domain.models.builder.PredicateOperator
import com.quameren.desktop.domain.models.builder.RouteDecisionSource
import com.quameren.desktop.domain.models.builder.RoutePath
import com.quameren.desktop.domain.models.builder.WorkerInstance
import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.models.builder.WorkflowConnection
import com.quameren.desktop.domain.models.builder.WorkflowControl
import com.quameren.desktop.domain.models.builder.WorkflowControlConnection
import com.quameren.desktop.domain.models.builder.WorkflowExclusiveInputGroup
import com.quameren.desktop.domain.models.builder.WorkflowNodeRef
import com.quameren.desktop.domain.repository.RepositoryRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.workerplugins.StampWorkerPackage
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.OutputPortRef
import com.quameren.workerplugin.sdk.domain.WorkerConfig
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class IpekMcpWorkflowAuthoringServiceTest {
    private val root: File = Files.createTempDirectory("ipek-authoring").toFile()
    private val manager = ProjectDatabaseManager()
    private val lease: ProjectDatabaseLease = manager.acquire("project-1", root)
    private val registry = RepositoryRegistry().apply {
        updateRepositories(lease.workflowRepository, lease.workerTemplateRepository, lease.workflowTemplateRepository, "project-1")
    }
    private val types = WorkerTypeRegistry().apply {
        register(
            type(
                "com.example.writer",
                inputs = emptyList(),
                outputs = listOf(WorkerOutputPort("text", "Text", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "t.txt")),
                params = listOf(ParamField.Int("lines", "Lines", "How many lines", 3, 1, 10, null, null, 1, null, null, null, false, 0)),
            ),
        )
        register(
            type(
                "com.example.merger",
                inputs = listOf(WorkerInputPort("text", "Text", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.MANY)),
                outputs = listOf(WorkerOutputPort("all", "All", kind = ArtifactKind.FILE, cardinality = ArtifactCardinality.SINGLE, path = "all.txt")),
            ),
        )
    }
    private var runActive = false
    private val service = IpekMcpWorkflowAuthoringService(
        repository = registry,
        workerTypeRegistry = types,
        currentProjectFolder = { root },
        isWorkflowAccessAllowed = { runActive },
    )

    @AfterTest
    fun cleanUp() {
        lease.close()
        manager.closeAll()
        root.deleteRecursively()
    }

    private fun type(id: String, inputs: List<WorkerInputPort>, outputs: List<WorkerOutputPort>, params: List<ParamField> = emptyList()) = WorkerType(
        id, id, "test worker", Color(0xFF336699), Icons.Filled.Build, id,
        schema = WorkerPluginSchema(WorkerPluginMetadata(id, id, "test worker", "build", 0xFF336699, "test"), emptyList(), params, inputPorts = inputs, outputPorts = outputs),
    )

    private suspend fun call(tool: String, build: JsonObjectBuilder.() -> Unit): IpekMcpAuthoringToolCallResult =
        assertNotNull(service.callTool(tool, buildJsonObject(build)))

    private suspend fun createWorkflow(name: String): String {
        val created = call("create_workflow") { put("name", name) }
        assertFalse(created.isError, created.asText())
        return assertNotNull(created.result.workflowId)
    }

    @Test
    fun `a workflow built from two connected workers validates and reads back`() = runBlocking<Unit> {
        val workflowId = createWorkflow("Merge texts")
        val writer = call("add_worker_to_workflow") { put("workflowId", workflowId); put("workerTypeId", "com.example.writer"); put("displayName", "Writer") }
        val merger = call("add_worker_to_workflow") { put("workflowId", workflowId); put("workerTypeId", "com.example.merger") }
        val writerId = assertNotNull(writer.result.workerId)
        val mergerId = assertNotNull(merger.result.workerId)

        val connected = call("connect_workers") {
            put("workflowId", workflowId)
            put("fromWorkerId", writerId); put("fromOutputPortId", "text")
            put("toWorkerId", mergerId); put("toInputPortId", "text")
        }
        assertFalse(connected.isError, connected.asText())

        val validation = call("validate_workflow_design") { put("workflowId", workflowId) }
        assertTrue(assertNotNull(validation.result.validation).valid, validation.asText())

        val design = call("get_workflow_design") { put("workflowId", workflowId) }
        val outline = assertNotNull(design.result.outline)
        assertEquals(listOf(writerId, mergerId), outline.workers.map { it.id })
        assertEquals(listOf("$writerId.text" to "$mergerId.text"), outline.connections.map { it.from to it.to })
        // The writer got its schema default; the outline view leaves the workflow JSON out.
        assertEquals(3, lease.workflowRepository.findWorkflow(workflowId)!!.workers.first().config.parameters["lines"])
        assertNull(design.result.workflow)
        assertEquals(design.result.workflowRevision, connected.result.workflowRevision)
    }

    @Test
    fun `a patch applies all its operations or none, and stale or locked edits are refused`() = runBlocking<Unit> {
        val workflowId = createWorkflow("Patch target")
        val failing = call("apply_workflow_patch") {
            put("workflowId", workflowId)
            putJsonArray("operations") {
                addJsonObject { put("op", "add_worker"); put("ref", "w"); put("workerTypeId", "com.example.writer") }
                addJsonObject { put("op", "add_worker"); put("ref", "m"); put("workerTypeId", "com.example.merger") }
                addJsonObject {
                    put("op", "connect_workers")
                    put("fromWorkerId", "w"); put("fromOutputPortId", "missing")
                    put("toWorkerId", "m"); put("toInputPortId", "text")
                }
            }
        }
        assertTrue(failing.isError)
        assertEquals("invalid_arguments", failing.result.errorCode)
        assertTrue(lease.workflowRepository.findWorkflow(workflowId)!!.workers.isEmpty())

        val before = call("get_workflow_design") { put("workflowId", workflowId) }.result.workflowRevision!!
        val patched = call("apply_workflow_patch") {
            put("workflowId", workflowId)
            put("expectedWorkflowRevision", before)
            putJsonArray("operations") {
                addJsonObject { put("op", "add_worker_to_workflow"); put("ref", "w"); put("workerTypeId", "com.example.writer") }
                addJsonObject { put("op", "add_worker"); put("ref", "m"); put("workerTypeId", "com.example.merger") }
                addJsonObject {
                    put("op", "connect_workers")
                    put("fromWorkerId", "w"); put("fromOutputPortId", "text")
                    put("toWorkerId", "m"); put("toInputPortId", "text")
                }
            }
        }
        assertFalse(patched.isError, patched.asText())
        assertEquals(listOf("add_worker", "add_worker", "connect_workers"), patched.result.appliedOperations.map { it.op })
        val stored = lease.workflowRepository.findWorkflow(workflowId)!!
        assertEquals(stored.workers.map { it.id }, stored.connections.flatMap { listOf(it.fromWorkerId, it.toWorkerId) })

        val stale = call("update_workflow_metadata") { put("workflowId", workflowId); put("expectedWorkflowRevision", before); put("name", "Renamed") }
        assertEquals("stale_revision", stale.result.errorCode)

        runActive = true
        val locked = call("remove_worker") { put("workflowId", workflowId); put("workerId", stored.workers.first().id) }
        assertEquals("workflow_running", locked.result.errorCode)
        assertEquals(2, lease.workflowRepository.findWorkflow(workflowId)!!.workers.size)
    }

    @Test
    fun `a route testing a fact as route_list_fields lists it previews the path whose predicate the current artifact meets`() = runBlocking<Unit> {
        File(root, "inbox").mkdirs()
        File(root, "inbox/small.txt").writeText("hi")
        File(root, "inbox/big.txt").writeText("x".repeat(100))
        val workflowId = createWorkflow("Sorter")
        val facts = call("route_list_fields") { put("workflowId", workflowId) }.result.routing!!.jsonObject["facts"]!!.jsonArray
        val size = facts.map { it.jsonObject }.single { it["label"]!!.jsonPrimitive.content == "Size in bytes" }["operand"]!!
        val routeId = UUID.randomUUID().toString()
        val bigPathId = UUID.randomUUID().toString()
        val added = call("apply_workflow_patch") {
            put("workflowId", workflowId)
            putJsonArray("operations") {
                addJsonObject {
                    put("op", "add_route")
                    put("kind", "route")
                    put("routeId", routeId)
                    put("name", "By size")
                    putJsonObject("decisionSource") {
                        put("type", "project_path"); put("projectRelativePath", "inbox/small.txt"); put("kind", "FILE")
                    }
                    putJsonArray("paths") {
                        addJsonObject {
                            put("id", bigPathId); put("label", "Big"); put("terminal", "END_SUCCESSFULLY")
                            putJsonObject("predicate") {
                                put("combinator", "ALL")
                                putJsonArray("clauses") {
                                    addJsonObject {
                                        put("id", UUID.randomUUID().toString())
                                        put("operand", size)
                                        put("operator", "GREATER_THAN")
                                        putJsonObject("expected") { put("type", "decimal"); put("canonical", "10") }
                                    }
                                }
                            }
                        }
                        addJsonObject { put("id", UUID.randomUUID().toString()); put("label", "Otherwise"); put("terminal", "END_SUCCESSFULLY") }
                    }
                }
            }
        }
        assertFalse(added.isError, added.asText())

        val small = call("route_preview_decision") { put("workflowId", workflowId); put("routeId", routeId) }
        assertFalse(small.isError, small.asText())
        assertTrue(small.result.message.contains("'Otherwise'"), small.result.message)

        val big = call("route_preview_decision") {
            put("workflowId", workflowId); put("routeId", routeId)
            // The kind in the lower case add_static_source_node takes.
            putJsonObject("previewSource") { put("type", "project_path"); put("projectRelativePath", "inbox/big.txt"); put("kind", "file") }
        }
        assertFalse(big.isError, big.asText())
        assertEquals(bigPathId, big.result.routing!!.jsonObject["selectedPathId"]!!.jsonPrimitive.content)

        val missing = call("route_preview_decision") {
            put("workflowId", workflowId); put("routeId", routeId)
            putJsonObject("previewSource") { put("type", "project_path"); put("projectRelativePath", "inbox/none.txt"); put("kind", "FILE") }
        }
        assertTrue(missing.isError)
        assertEquals("route_source_unavailable", missing.result.errorCode)
    }

    @Test
    fun `unknown tools give null and an unknown response view fails before the edit`() = runBlocking<Unit> {
        assertNull(service.callTool("no_such_tool", JsonObject(emptyMap())))
        val workflowId = createWorkflow("Views")
        val bad = call("update_workflow_metadata") { put("workflowId", workflowId); put("name", "Other"); put("responseView", "outline") }
        assertEquals("invalid_response_view", bad.result.errorCode)
        assertEquals("Views", lease.workflowRepository.findWorkflow(workflowId)!!.name)
    }

    private val groupId = UUID.randomUUID().toString()

    // Route "route" sends the run to "small" or "large"; both feed "report" after the Join, and
    // the exclusive group takes whichever of the two ran.
    private fun exclusiveWorkflow(): Workflow {
        fun worker(id: String, type: String) = WorkerInstance(id = id, workerTypeId = type, config = WorkerConfig("$id-out"))
        return Workflow(
            id = "wf-exclusive",
            name = "Exclusive inputs",
            workers = listOf(worker("small", "com.example.writer"), worker("large", "com.example.writer"), worker("report", "com.example.merger")),
            connections = listOf(
                WorkflowConnection("small", "text", "report", "text"),
                WorkflowConnection("large", "text", "report", "text"),
            ),
            controls = listOf(
                WorkflowControl.Route(
                    id = "route",
                    name = "By size",
                    decisionSource = RouteDecisionSource.ProjectPath("in/data.csv", ArtifactKind.FILE),
                    paths = listOf(
                        RoutePath(
                            "big",
                            "Big",
                            PredicateGroup(
                                PredicateCombinator.ALL,
                                listOf(PredicateClause("c1", PredicateOperand.ArtifactFact(ArtifactFactKind.EXISTS), PredicateOperator.EXISTS)),
                            ),
                        ),
                        RoutePath("other", "Otherwise"),
                    ),
                    matchingJoinId = "join",
                ),
                WorkflowControl.Join("join", routeId = "route"),
            ),
            controlConnections = listOf(
                WorkflowControlConnection("c-big", ControlOutputRef.RoutePathOutput("route", "big"), WorkflowNodeRef.Worker("large")),
                WorkflowControlConnection("c-other", ControlOutputRef.RoutePathOutput("route", "other"), WorkflowNodeRef.Worker("small")),
                WorkflowControlConnection("c-join", ControlOutputRef.JoinOutput("join"), WorkflowNodeRef.Worker("report")),
            ),
            exclusiveInputGroups = listOf(
                WorkflowExclusiveInputGroup(groupId, "route", "join", "report", "text", listOf(OutputPortRef("small", "text"), OutputPortRef("large", "text"))),
            ),
        )
    }

    @Test
    fun `the compact design view reports the exclusive input group joining two paths of a Route and proposes no second one`() = runBlocking<Unit> {
        val workflow = exclusiveWorkflow()
        lease.workflowRepository.saveWorkflow(workflow)

        // The default outline view carries no inspection.
        assertNull(call("get_workflow_design") { put("workflowId", workflow.id) }.result.inspection)
        val design = call("get_workflow_design") { put("workflowId", workflow.id); put("responseView", "compact") }
        assertFalse(design.isError, design.asText())
        val inspection = assertNotNull(design.result.inspection)
        val group = inspection.exclusiveInputGroups.single()
        assertEquals(listOf(groupId, "route", "join", "report", "text"), listOf(group.id, group.routeId, group.joinId, group.targetWorkerId, group.targetInputPortId))
        assertEquals(2, group.sourceCount)
        // The grouped port is not proposed again, the Route is valid, and each path gates one worker.
        assertTrue(inspection.exclusiveInputGroupCandidates.isEmpty())
        val route = inspection.controls.single { it.kind == "route" }
        assertEquals("condition" to true, route.presentation to route.valid)
        assertEquals(mapOf("big" to 1, "other" to 1), inspection.routeScopes.single().memberCountsByPathId)
    }

    /** The service over a library with the stamp worker installed and not loaded, as after a start. */
    private suspend fun withStampInstalled(): IpekMcpWorkflowAuthoringService {
        val library = File(root, "library")
        val packages = WorkerPluginPackageManager(Dispatchers.IO, library, provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO), appVersion = "1.0.0")
        StampWorkerPackage.install(packages, File(root, "stamp-build"), 1)
        val plugins = WorkerPluginManager(types, ExecutorRegistry(), WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = packages)
        return IpekMcpWorkflowAuthoringService(repository = registry, workerTypeRegistry = types, workerPluginManager = plugins)
    }

    @Test
    fun `after a start validate_workflow_design loads the installed worker version a workflow names`() = runBlocking<Unit> {
        val withPlugins = withStampInstalled()
        val stamp = Workflow(name = "Stamp", workers = listOf(WorkerInstance(id = "stamp", workerTypeId = "${StampWorkerPackage.ID}@v1", config = WorkerConfig("stamp-out"))))
        lease.workflowRepository.saveWorkflow(stamp)

        val validated = assertNotNull(withPlugins.callTool("validate_workflow_design", buildJsonObject { put("workflowId", stamp.id) }))

        assertEquals(true, validated.result.validation?.valid, validated.asText())
    }

    @Test
    fun `a worker added by its bare plugin id loads the installed latest version and is stored under it`() = runBlocking<Unit> {
        val withPlugins = withStampInstalled()
        val workflowId = createWorkflow("Stamp")

        val added = assertNotNull(
            withPlugins.callTool("add_worker_to_workflow", buildJsonObject { put("workflowId", workflowId); put("workerTypeId", StampWorkerPackage.ID) }),
        )

        assertFalse(added.isError, added.asText())
        assertEquals("${StampWorkerPackage.ID}@v1", lease.workflowRepository.findWorkflow(workflowId)!!.workers.single().workerTypeId)
    }

    @Test
    fun `a workflow with a Route, a Join and an exclusive input group saved as a template applies into another workflow`() = runBlocking<Unit> {
        val workflow = exclusiveWorkflow().also { lease.workflowRepository.saveWorkflow(it) }
        val saved = call("save_workflow_template") { put("workflowId", workflow.id) }
        assertFalse(saved.isError, saved.asText())
        val target = createWorkflow("Copy")

        val applied = call("apply_workflow_template") { put("workflowId", target); put("templateId", saved.result.workflowTemplates!!.single().id) }

        assertFalse(applied.isError, applied.asText())
        val copy = lease.workflowRepository.findWorkflow(target)!!
        assertEquals(listOf(3, 2, 3, 1), listOf(copy.workers.size, copy.controls.size, copy.controlConnections.size, copy.exclusiveInputGroups.size))
    }
}
