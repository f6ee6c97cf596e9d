package com.quameren.desktop.domain.usecases.workertest

import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class FixtureStoreTest {
    private val root: File = Files.createTempDirectory("fixture-store").toFile()
    private val sources = File(root, "sources")
    private val store = FixtureStore(sourceDirResolver = { File(sources, it) })

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    private fun request(input: File) = WorkerTestRequest(
        runtimeWorkerTypeId = "com.example.echo",
        parameters = mapOf("text" to "hello", "unset" to null),
        inputs = mapOf("in" to WorkerTestInputBinding(files = listOf(input.absolutePath))),
        assertions = listOf(WorkerTestAssertion.StatusIs(WorkerTestExecutionStatus.SUCCEEDED)),
    )

    @Test
    fun `a saved fixture lists, loads its staged inputs and parameters, and warns when the source moved on`() {
        File(sources, "echo").mkdirs()
        val input = File(root, "input.txt").apply { writeText("payload") }

        store.saveFixture("echo", "Smoke", request(input), sourceRevision = "rev-1", schemaHash = "s1", expectedFixtureRevision = null)

        val summary = store.listFixtures("echo").single()
        assertEquals(1, summary.fileCount)
        val loaded = store.loadFixture("echo", summary.name, expectedSourceRevision = "rev-2", expectedSchemaHash = "s1")
        assertEquals(mapOf<String, Any>("text" to "hello"), loaded.case.parameters)
        assertEquals("payload", File(loaded.inputs.getValue("in").files.single()).readText())
        assertEquals(listOf("Worker source changed since this fixture was saved."), loaded.driftWarnings)
    }

    @Test
    fun `two ports whose ids share a folder name each load their own same-named input`() {
        File(sources, "echo").mkdirs()
        val first = File(root, "first/input.txt").apply { parentFile.mkdirs(); writeText("first payload") }
        val second = File(root, "second/input.txt").apply { parentFile.mkdirs(); writeText("second payload") }
        val inputs = mapOf(
            "in a" to WorkerTestInputBinding(files = listOf(first.absolutePath)),
            "in_a" to WorkerTestInputBinding(files = listOf(second.absolutePath)),
        )

        val saved = store.saveFixture("echo", "ports", request(first).copy(inputs = inputs), null, null, null)

        val loaded = store.loadFixture("echo", saved.name, null, null)
        assertEquals("first payload", File(loaded.inputs.getValue("in a").files.single()).readText())
        assertEquals("second payload", File(loaded.inputs.getValue("in_a").files.single()).readText())
    }

    @Test
    fun `replacing a fixture needs the current fixture revision and a tampered input is refused`() {
        File(sources, "echo").mkdirs()
        val input = File(root, "input.txt").apply { writeText("payload") }
        val saved = store.saveFixture("echo", "smoke", request(input), null, null, null)

        val conflict = assertFailsWith<WorkerTestStagingException> {
            store.saveFixture("echo", "smoke", request(input), null, null, expectedFixtureRevision = "stale")
        }
        assertTrue(conflict.message!!.contains(store.fixtureRevision("echo")), conflict.message)
        store.saveFixture("echo", "smoke", request(input), null, null, expectedFixtureRevision = store.fixtureRevision("echo"))

        File(sources, "echo/fixtures/${saved.name}/inputs").walkTopDown().first { it.isFile }.writeText("changed")
        assertFailsWith<WorkerTestStagingException> { store.loadFixture("echo", saved.name, null, null) }
    }
}
