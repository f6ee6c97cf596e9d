package com.quameren.desktop.domain.usecases.workertest

import com.quameren.desktop.datastore.KvStore
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.datastore.RunSource2
import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.mcp.IpekMcpWorkerTestSupport
import com.quameren.desktop.workerplugins.WorkerJarBuilder
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.russhwolf.settings.PropertiesSettings
import java.io.File
import java.nio.file.Files
import java.util.Properties
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** A worker is tested with staged inputs and assertions, and the run's report is written and listed. */
class WorkerTestRunnerTest {
    private val root: File = Files.createTempDirectory("worker-test-runner").toFile()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    private val source = """
        package com.example.greeter

        import com.quameren.workerplugin.sdk.ExecutionContext
        import com.quameren.workerplugin.sdk.ExecutionResult
        import com.quameren.workerplugin.sdk.WorkerExecutor
        import com.quameren.workerplugin.sdk.annotations.BooleanParam
        import com.quameren.workerplugin.sdk.annotations.IntParam
        import com.quameren.workerplugin.sdk.annotations.StringParam
        import com.quameren.workerplugin.sdk.annotations.WorkerInput
        import com.quameren.workerplugin.sdk.annotations.WorkerOutput
        import com.quameren.workerplugin.sdk.annotations.WorkerPlugin
        import java.io.File

        @WorkerPlugin(id = "com.example.greeter", name = "Greeter", description = "Greets each name in its input")
        @WorkerInput(id = "names", label = "Names", required = false)
        @WorkerOutput(id = "greeting", label = "Greeting", path = "greeting")
        class GreeterWorker : WorkerExecutor {
            @StringParam(name = "Greeting", order = 1)
            var greeting: String = "hello"

            @BooleanParam(name = "Fail", order = 2)
            var fail: Boolean = false

            @IntParam(name = "Wait (ms)", order = 3)
            var waitMs: Int = 0

            override suspend fun execute(context: ExecutionContext): ExecutionResult {
                if (fail) throw IllegalStateException("disk full")
                kotlinx.coroutines.delay(waitMs.toLong())
                val names = context.inputFiles("names").flatMap { it.readLines() }.ifEmpty { listOf("world") }
                File(context.outputPath("greeting"), "greeting.txt").writeText(names.joinToString("\n") { "${'$'}greeting ${'$'}it" })
                return ExecutionResult.Success("greeted ${'$'}{names.size}")
            }
        }
    """.trimIndent()

    private fun runner(projectFolder: File? = null): WorkerTestRunner = runBlocking {
        val jar = WorkerJarBuilder.build(
            File(root, "build"),
            source,
            mapOf(
                "WorkerPlugin-Class" to "com.example.greeter.GreeterWorker",
                "WorkerPlugin-Id" to "com.example.greeter",
                "WorkerPlugin-Version" to "1.0.0",
                "WorkerPlugin-Name" to "Greeter",
                "SDK-Version" to "3.4.0",
            ),
        )
        val library = File(root, "library")
        val packages = WorkerPluginPackageManager(Dispatchers.IO, library, provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO), appVersion = "1.0.0")
        packages.addBuiltJarVersion(jar, "com.example.greeter", 1, source, "first", "Greeter", "// gradle", "log", "")
        val types = WorkerTypeRegistry()
        val settings = PropertiesSettings(Properties())
        val manager = WorkerPluginManager(types, ExecutorRegistry(), WorkerPluginSchemaExtractor(), settings, packageManager = packages)
        WorkerTestRunner(WorkerTestRetentionPolicy(), manager, types, settings, resolveProjectFolder = { projectFolder }, testsRoot = File(root, "tests"))
    }

    @Test
    fun `a test run whose assertion fails is reported as ASSERTION_FAILED with the failing check, and kept`() = runBlocking {
        val runner = runner()
        val names = File(root, "names.txt").apply { writeText("Ada\nGrace") }

        val report = runner.runTest(
            WorkerTestRequest(
                runtimeWorkerTypeId = "com.example.greeter@v1",
                parameters = mapOf("greeting" to "hi"),
                inputs = mapOf("names" to WorkerTestInputBinding(files = listOf(names.absolutePath))),
                assertions = listOf(
                    WorkerTestAssertion.StatusIs(WorkerTestExecutionStatus.SUCCEEDED),
                    WorkerTestAssertion.TextContains("greeting", "*.txt", "hi Ada"),
                    WorkerTestAssertion.TextContains("greeting", "*.txt", "goodbye"),
                ),
                label = "builder",
            ),
        )

        assertEquals(WorkerTestExecutionStatus.SUCCEEDED, report.executionStatus)
        assertEquals(WorkerTestStatus.ASSERTION_FAILED, report.status)
        assertEquals(listOf(true, true, false), report.assertions.map { it.passed })
        assertEquals("assertion_failed", report.errorCode)
        assertEquals(1, report.outputs.single { it.portId == "greeting" }.artifactCount)
        assertEquals(1, report.resolvedInputs.single { it.portId == "names" }.resolved)
        assertEquals(report, runner.listReports("com.example.greeter").single())
        assertFalse(runner.isRunning("com.example.greeter"))
        // The staged copy was read, and the sandbox project got the worker's own empty Project DB.
        assertEquals("empty", report.datastoreIsolation?.kind)
        assertTrue(File(report.runPath).isDirectory)
    }

    @Test
    fun `a worker that throws fails the test with its error, and its assertions do not turn it into an assertion failure`() = runBlocking {
        val runner = runner()
        val report = runner.runTest(
            WorkerTestRequest(
                runtimeWorkerTypeId = "com.example.greeter@v1",
                parameters = mapOf("fail" to true),
                assertions = listOf(WorkerTestAssertion.StatusIs(WorkerTestExecutionStatus.SUCCEEDED)),
            ),
        )
        assertEquals(WorkerTestStatus.FAILED, report.status)
        assertEquals(WorkerTestExecutionStatus.FAILED, report.executionStatus)
        assertTrue(report.error.orEmpty().contains("IllegalStateException: disk full"), report.error)
        assertEquals(listOf(false), report.assertions.map { it.passed })
    }

    @Test
    fun `an input that does not exist stops the test before the worker runs and leaves nothing running`() = runBlocking {
        val runner = runner()
        val error = assertFailsWith<WorkerTestStagingException> {
            runner.runTest(
                WorkerTestRequest(
                    runtimeWorkerTypeId = "com.example.greeter@v1",
                    inputs = mapOf("names" to WorkerTestInputBinding(files = listOf(File(root, "missing.txt").absolutePath))),
                ),
            )
        }
        assertEquals("names", error.portId)
        assertFalse(runner.isRunning("com.example.greeter@v1"))
        assertTrue(runner.getActiveTestsState().value.isEmpty())
        assertTrue(runner.listReports("com.example.greeter").isEmpty())
    }

    @Test
    fun `a stopped test is reported as CANCELLED and one past its time limit as TIMED_OUT`() = runBlocking {
        val runner = runner()
        val running = async { runner.runTest(WorkerTestRequest(runtimeWorkerTypeId = "com.example.greeter@v1", parameters = mapOf("waitMs" to 60_000))) }
        while (runner.getActiveTestsState().value.isEmpty()) delay(20)
        runner.cancelTest(runner.getActiveTestsState().value.single().testRunId)
        val stopped = running.await()
        assertEquals(WorkerTestStatus.CANCELLED, stopped.status)
        assertFalse(runner.isRunning("com.example.greeter"))

        val late = runner.runTest(
            WorkerTestRequest(runtimeWorkerTypeId = "com.example.greeter@v1", parameters = mapOf("waitMs" to 60_000), timeoutMs = 300),
        )
        assertEquals(WorkerTestStatus.TIMED_OUT, late.status)
        assertEquals(2, runner.listReports("com.example.greeter").size)
    }

    @Test
    fun `a project snapshot test runs on a copy of the project's Project DB, and without a project it is refused`() = runBlocking {
        assertFailsWith<WorkerTestStagingException> {
            runner().runTest(WorkerTestRequest(runtimeWorkerTypeId = "com.example.greeter@v1", datastoreMode = WorkerTestDatastoreMode.PROJECT_SNAPSHOT))
        }.also { assertEquals("datastore_unavailable", it.code) }

        val project = File(root, "project").apply { mkdirs() }
        val owner = RunSource2.WorkerSource("wf", "run", "node", "acme.notes@v1", "acme.notes")
        ProjectDbStore().writeKv(project, owner, KvStore.actorKey(owner), "cursor", "7")
        val original = File(project, "datastore.db")
        assertTrue(original.isFile)

        val report = runner(project).runTest(
            WorkerTestRequest(runtimeWorkerTypeId = "com.example.greeter@v1", datastoreMode = WorkerTestDatastoreMode.PROJECT_SNAPSHOT),
        )
        assertEquals(WorkerTestStatus.SUCCEEDED, report.status)
        val isolation = report.datastoreIsolation!!
        assertEquals("project_snapshot", isolation.kind)
        assertEquals("project/datastore.db", isolation.runRelativePath)
        assertTrue(File(report.sandboxProjectRoot, "datastore.db").isFile)
        assertEquals(64, isolation.sha256?.length)
    }

    @Test
    fun `MCP test_worker with a fixture name runs that fixture's inputs, parameters and assertions`() = runBlocking {
        val runner = runner()
        File(root, "sources/com.example.greeter").mkdirs()
        val fixtures = FixtureStore(sourceDirResolver = { File(root, "sources/$it") })
        val names = File(root, "names.txt").apply { writeText("Ada") }
        fixtures.saveFixture(
            "com.example.greeter",
            "ada",
            WorkerTestRequest(
                runtimeWorkerTypeId = "com.example.greeter@v1",
                parameters = mapOf("greeting" to "hi"),
                inputs = mapOf("names" to WorkerTestInputBinding(files = listOf(names.absolutePath))),
                assertions = listOf(WorkerTestAssertion.TextContains("greeting", "*.txt", "hi Ada")),
            ),
            null, null, null,
        )
        val support = IpekMcpWorkerTestSupport(runner, fixtures, { _, _, _ -> null }, { null }, { null })

        val result = support.testWorker(
            JsonObject(mapOf("workerId" to JsonPrimitive("com.example.greeter@v1"), "fixtureName" to JsonPrimitive("ada"), "confirmTest" to JsonPrimitive(true))),
            "test",
        )

        assertTrue(result.ok, result.message)
        // The answer carries what the report holds.
        val report = runner.listReports("com.example.greeter").single()
        val test = assertNotNull(result.test)
        assertEquals(listOf(true), test.assertions.map { it.passed })
        assertEquals(1, test.resolvedInputs.single { it.portId == "names" }.resolved)
        assertEquals(listOf(1), test.outputs.map { it.artifactCount })
        assertTrue(test.logTail.isNotEmpty())
        assertEquals(report.logTail to report.logCount, test.logTail to test.logCount)
    }
}
