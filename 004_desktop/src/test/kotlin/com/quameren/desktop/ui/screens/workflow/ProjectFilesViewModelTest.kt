package com.quameren.desktop.ui.screens.workflow

import com.quameren.desktop.domain.models.Project
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest

class ProjectFilesViewModelTest {

    private val root: File = Files.createTempDirectory("project-files").toFile()
    private val outside: File = Files.createTempDirectory("outside").toFile()
    private val project = Project(name = "P", folderPath = root.absolutePath)

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
        outside.deleteRecursively()
    }

    private fun TestScope.viewModel() =
        ProjectFilesViewModel(this, { project }, StandardTestDispatcher(testScheduler))

    private fun ProjectFilesViewModel.rootNames(): List<String> =
        observeState().value.fileTree!!.children.map { it.name }

    @Test
    fun `the tree lists folders first in natural order, hides database and metadata files, and a copied file appears at the root`() = runTest {
        File(root, "run_10").mkdirs()
        File(root, "run_9").mkdirs()
        File(root, "b.txt").writeText("b")
        File(root, "A.txt").writeText("a")
        listOf("project.db", "project.db-wal", "datastore.db").forEach { File(root, it).writeText("") }
        File(root, ".ipek").mkdirs()
        File(root, "run_9/inner.txt").writeText("x")
        val vm = viewModel()

        vm.reload()
        advanceUntilIdle()

        assertEquals(listOf("run_9", "run_10", "A.txt", "b.txt"), vm.rootNames())
        // A collapsed folder is built without its children.
        assertTrue(vm.observeState().value.fileTree!!.children.first().children.isEmpty())

        val source = File(outside, "notes.md").apply { writeText("hello") }
        vm.importFile(source)
        advanceUntilIdle()

        assertEquals("hello", File(root, "notes.md").readText())
        assertTrue("notes.md" in vm.rootNames())
    }

    @Test
    fun `copying into the project never copies a file from inside it and never overwrites a target`() = runTest {
        File(root, "sub").mkdirs()
        val inside = File(root, "sub/in.txt").apply { writeText("inside") }
        File(root, "same.txt").writeText("old")
        val vm = viewModel()

        vm.importFile(inside)
        vm.importFile(File(outside, "same.txt").apply { writeText("new") })
        advanceUntilIdle()

        assertFalse(File(root, "in.txt").exists())
        assertEquals("old", File(root, "same.txt").readText())
    }

    @Test
    fun `copying a folder that holds the project leaves the project unchanged`() = runTest {
        val host = File(outside, "host")
        val nested = File(host, "proj").apply { mkdirs() }
        File(host, "notes.txt").writeText("n")
        val vm = ProjectFilesViewModel(this, { Project(name = "N", folderPath = nested.absolutePath) }, StandardTestDispatcher(testScheduler))

        vm.importFile(host)
        advanceUntilIdle()

        assertFalse(File(nested, "host").exists())
    }

    @Test
    fun `expanding a folder lists its children and deleting all runs removes only run folders below each workflow`() = runTest {
        val wf = File(root, "workflows/wf1").apply { mkdirs() }
        File(wf, "run_1/out").mkdirs()
        File(wf, "run_2").mkdirs()
        File(wf, "inputs").mkdirs()
        File(root, "run_keep").mkdirs()
        val vm = viewModel()
        vm.reload()
        advanceUntilIdle()

        val workflows = File(root, "workflows").absoluteFile.toPath().normalize().toString()
        vm.selectProject(workflows)
        advanceUntilIdle()
        val workflowsNode = vm.observeState().value.fileTree!!.children.first { it.name == "workflows" }
        assertEquals(listOf("wf1"), workflowsNode.children.map { it.name })

        var completed = false
        vm.runWhenReady { completed = true }
        advanceUntilIdle()

        assertTrue(completed)
        assertEquals(listOf("inputs"), wf.list()!!.toList())
        assertTrue(File(root, "run_keep").isDirectory)
    }
}
