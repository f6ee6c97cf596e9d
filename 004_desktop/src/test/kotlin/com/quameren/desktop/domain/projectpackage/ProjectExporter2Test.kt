package com.quameren.desktop.domain.projectpackage

import com.quameren.desktop.domain.models.builder.PinnedArtifact
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.WorkflowRunStore2
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** A project's run history laid out as package entries, and its pins carried when they lie in an exported run. */
class ProjectExporter2Test {
    private val projectDir: File = Files.createTempDirectory("ipek-export-history").toFile()

    @AfterTest
    fun tearDown() {
        projectDir.deleteRecursively()
    }

    @Test
    fun `run folders become history entries and a pin inside one travels with its run-relative path`() {
        val workflow = Workflow(id = "wf", name = "Merge")
        val workflowDir = WorkflowRunStore2(projectDir).workflowDirectory(workflow)
        val output = File(workflowDir, "run_1/out/a.txt").apply { parentFile.mkdirs(); writeText("a") }
        File(workflowDir, "run_x/b.txt").apply { parentFile.mkdirs(); writeText("b") }

        val entries = ProjectExporter2.collectExportEntries(
            projectDir, listOf(workflow), mapOf("wf" to "w1"), File(projectDir, "out"), { it },
        )
        assertEquals(listOf("history/w1/run_1/out/a.txt"), entries.map { it.packagePath })
        assertEquals(output, entries.single().source)

        fun pin(runId: String) = PinnedArtifact(
            workflowId = "wf", sourceWorkflowId = "wf", runId = runId, workerId = "writer",
            outputPortId = "text", artifactManifestId = "a1", path = output.path, kind = ArtifactKind.FILE,
        )
        val pins = ProjectPackagePins.collectPortablePins(projectDir, listOf(workflow), listOf(pin("run_1"), pin("run_2")))
        val carried = pins.getValue("wf").single()
        assertEquals("run_1", carried.runId)
        assertEquals("out/a.txt", carried.runRelativePath)
        assertEquals(output.relativeTo(projectDir).invariantSeparatorsPath, carried.path)
    }
}
