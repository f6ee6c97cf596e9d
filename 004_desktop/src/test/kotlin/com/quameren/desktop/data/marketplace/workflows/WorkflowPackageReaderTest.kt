package com.quameren.desktop.data.marketplace.workflows

import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue

/** A marketplace workflow package (.ipekwf) read back from its zip, and hostile packages refused. */
class WorkflowPackageReaderTest {
    private val dir: File = Files.createTempDirectory("ipek-wf").toFile()

    @AfterTest
    fun tearDown() {
        dir.deleteRecursively()
    }

    private val manifest = """
        {"kind":"workflow","packageFormatVersion":1,"flowId":"invoice-flow","version":3,"displayName":"Invoices",
         "requiredWorkers":[{"pluginId":"pdf-reader","version":2}]}
    """.trimIndent()
    private val workflow = """
        {"name":"Invoices","workers":[{"ref":"w1","pluginId":"pdf-reader","version":2,
          "config":{"outputFolderName":"out","parameters":{}}}]}
    """.trimIndent()

    private fun zip(vararg entries: Pair<String, String>): File =
        File(dir, "p${entries.size}-${System.nanoTime()}.ipekwf").also { file ->
            ZipOutputStream(file.outputStream()).use { out ->
                entries.forEach { (name, text) ->
                    out.putNextEntry(ZipEntry(name))
                    out.write(text.toByteArray())
                    out.closeEntry()
                }
            }
        }

    @Test
    fun `a workflow package is read with its manifest, readme and samples, and samples are extracted`() {
        val file = zip(
            "manifest.json" to manifest,
            "workflow.json" to workflow,
            "README.md" to "# Invoices",
            "samples/invoice.csv" to "a,b",
        )
        val result = WorkflowPackageReader().read(file)
        assertIs<WorkflowPackageResult.Success>(result)
        assertEquals("invoice-flow", result.pkg.manifest.flowId)
        assertEquals("pdf-reader", result.pkg.manifest.requiredWorkers.single().pluginId)
        assertEquals("out", result.pkg.workflow.workers.single().config.outputFolderName)
        assertEquals("# Invoices", result.pkg.readme)
        assertEquals(listOf("samples/invoice.csv"), result.pkg.sampleEntries)

        val extracted = WorkflowPackageReader().extractSamples(file, File(dir, "samples-out"))
        assertEquals("a,b", extracted.single().readText())
    }

    @Test
    fun `samples under the folder the manifest names are extracted`() {
        val file = zip(
            "manifest.json" to manifest.replace("\"version\":3,", "\"version\":3,\"samplesDir\":\"data\","),
            "workflow.json" to workflow,
            "data/invoice.csv" to "a,b",
        )
        val extracted = WorkflowPackageReader().extractSamples(file, File(dir, "samples-out"))
        assertEquals("a,b", extracted.single().readText())
    }

    @Test
    fun `unsafe paths, embedded workers, other kinds and newer formats are refused`() {
        val refused = listOf(
            zip("manifest.json" to manifest, "workflow.json" to workflow, "../evil.txt" to "x"),
            zip("manifest.json" to manifest, "workflow.json" to workflow, "workers/pdf-reader.jar" to "x"),
            zip("manifest.json" to manifest.replace("\"kind\":\"workflow\"", "\"kind\":\"project\""), "workflow.json" to workflow),
            zip("manifest.json" to manifest.replace("\"packageFormatVersion\":1", "\"packageFormatVersion\":2"), "workflow.json" to workflow),
            zip("workflow.json" to workflow),
            zip("manifest.json" to manifest, "workflow.json" to """{"name":"empty"}"""),
        )
        refused.forEach { file ->
            val result = WorkflowPackageReader().read(file)
            assertIs<WorkflowPackageResult.Invalid>(result, "expected ${file.name} to be refused")
            assertTrue(result.reason.isNotBlank())
        }
    }
}
