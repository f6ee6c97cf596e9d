package com.quameren.desktop.domain.usecases.workertest

import com.quameren.desktop.domain.models.builder.OutputArtifactEntry
import com.quameren.desktop.domain.models.builder.OutputPortArtifactManifest
import com.quameren.desktop.domain.models.builder.WorkerOutputManifest
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class WorkerTestEvaluatorTest {
    @Test
    fun `failing assertions of a worker test are reported one by one with their reason`() {
        val runDir = Files.createTempDirectory("worker-test-run").toFile()
        try {
            File(runDir, "out/report.txt").apply { parentFile.mkdirs(); writeText("total: 3 rows") }
            val manifest = WorkerOutputManifest(
                workerId = "w1",
                outputsByPort = mapOf(
                    "out" to OutputPortArtifactManifest(
                        workerId = "w1",
                        outputPortId = "out",
                        outputPortLabel = "Out",
                        artifacts = listOf(
                            OutputArtifactEntry(
                                id = "a1",
                                path = File(runDir, "out/report.txt").absolutePath,
                                runRelativePath = "out/report.txt",
                                kind = ArtifactKind.FILE,
                            ),
                        ),
                    ),
                ),
            )
            val results = WorkerTestEvaluator().evaluateAll(
                listOf(
                    WorkerTestAssertion.StatusIs(WorkerTestExecutionStatus.SUCCEEDED),
                    WorkerTestAssertion.PortArtifactCount(portId = "out", min = 2),
                    WorkerTestAssertion.TextContains(portId = "out", artifactGlob = "*.txt", text = "3 rows"),
                    WorkerTestAssertion.TextRegex(portId = "out", artifactGlob = "*.txt", regex = "(unclosed"),
                ),
                WorkerTestExecutionStatus.FAILED,
                manifest,
            )

            assertEquals(4, results.size)
            assertFalse(results[0].passed)
            assertEquals("Expected status SUCCEEDED, got FAILED.", results[0].message)
            assertFalse(results[1].passed)
            assertTrue(results[1].message.contains("produced 1 artifact"), results[1].message)
            assertTrue(results[2].passed, results[2].message)
            // A broken pattern fails its own assertion only.
            assertFalse(results[3].passed)
        } finally {
            runDir.deleteRecursively()
        }
    }
}
