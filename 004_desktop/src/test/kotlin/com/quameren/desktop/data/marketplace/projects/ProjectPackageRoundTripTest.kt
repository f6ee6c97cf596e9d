package com.quameren.desktop.data.marketplace.projects

import com.quameren.desktop.data.marketplace.workflows.PortableRequiredCredential
import com.quameren.desktop.data.marketplace.workflows.PortableWorkflow
import kotlinx.serialization.json.Json
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlin.test.fail

class ProjectPackageRoundTripTest {
    private val dir: File = Files.createTempDirectory("ipekproj-test").toFile()

    @AfterTest
    fun cleanUp() {
        dir.deleteRecursively()
    }

    private fun draft(
        minAppVersion: String? = null,
        files: List<DraftFile> = emptyList(),
    ): ProjectPackageDraft {
        val snapshot = File(dir, "datastore.db").apply { writeBytes(ByteArray(300) { it.toByte() }) }
        val workflow = PortableWorkflow(
            name = "Intake",
            requiredCredentials = listOf(
                PortableRequiredCredential(worker = "fetch", paramPath = listOf("apiKey"), label = "API key"),
            ),
        )
        return ProjectPackageDraft(
            manifest = ProjectPackageManifest(
                displayName = "Intake project",
                exportedWith = "1.0.0",
                minAppVersion = minAppVersion,
                contents = ProjectPackageContents(
                    workflows = listOf(ProjectPackageWorkflowRecord(slug = "intake", name = "Intake")),
                    files = ProjectPackageFilesSummary(count = files.size),
                    data = ProjectPackageDataSummary(included = true, bytes = snapshot.length()),
                ),
                requiredCredentials = listOf(
                    ProjectPackageCredential(workflowSlug = "intake", worker = "fetch", paramPath = listOf("apiKey"), label = "API key"),
                ),
            ),
            readme = "# Intake",
            document = null,
            workflows = listOf(DraftWorkflow(slug = "intake", workflow = workflow, automationJson = null)),
            workers = emptyList(),
            dashboards = emptyList(),
            files = files,
            dataSnapshot = snapshot,
        )
    }

    private fun inspected(file: File, appVersion: String = "1.0.0"): InspectedProjectPackage =
        when (val result = ProjectPackageReader().inspectFile(file, appVersion)) {
            is ProjectPackageReadResult.Success -> result.preview
            is ProjectPackageReadResult.Failure -> fail("refused: ${result.code} ${result.reason}")
        }

    @Test
    fun `an exported package opens again with its workflow, inputs, data and credential list`() {
        val input = File(dir, "a.txt").apply { writeText("hello") }
        val target = File(dir, "out/intake.ipekproj")
        val written = ProjectPackageWriter().write(
            draft(files = listOf(DraftFile("files/in/a.txt", input))),
            target,
        )
        assertTrue(target.isFile)
        assertEquals(target.length(), written.bytes)

        val preview = inspected(target)
        assertEquals(written.sha256, preview.packageSha256)
        assertEquals(listOf("API key"), preview.manifest.requiredCredentials.map { it.label })
        assertEquals(
            listOf("README.md", "data/datastore.db", "files/in/a.txt", "workflows/intake/workflow.json"),
            preview.manifest.entries.map { it.path },
        )

        ProjectPackageReader().openPackage(target, preview.packageSha256, "1.0.0").use { opened ->
            val text = opened.readEntryText(ProjectPackageManifest.workflowFilePath("intake"), 1_000_000)!!
            val workflow = Json { ignoreUnknownKeys = true }.decodeFromString(PortableWorkflow.serializer(), text)
            assertEquals("Intake", workflow.name)
            assertEquals(listOf("apiKey"), workflow.requiredCredentials.single().paramPath)
            val restored = File(dir, "restored/datastore.db")
            opened.extractEntry("data/datastore.db", restored)
            assertContentEquals(File(dir, "datastore.db").readBytes(), restored.readBytes())
        }
    }

    @Test
    fun `a tampered, newer-app or swapped package is refused`() {
        val target = File(dir, "intake.ipekproj")
        ProjectPackageWriter().write(draft(), target)
        val fingerprint = inspected(target).packageSha256

        // The same manifest over changed workflow bytes.
        val tampered = File(dir, "tampered.ipekproj")
        ZipFile(target).use { zip ->
            ZipOutputStream(tampered.outputStream()).use { out ->
                for (entry in zip.entries()) {
                    out.putNextEntry(ZipEntry(entry.name))
                    val bytes = zip.getInputStream(entry).readBytes()
                    out.write(if (entry.name.endsWith("workflow.json")) bytes.copyOf().also { it[5] = 'X'.code.toByte() } else bytes)
                    out.closeEntry()
                }
            }
        }
        val result = ProjectPackageReader().inspectFile(tampered, "1.0.0")
        assertEquals("package_entry_hash_mismatch", (result as ProjectPackageReadResult.Failure).code)

        // Opening checks the file against the fingerprint that was previewed.
        val changed = assertFailsWith<ProjectPackageReadException> {
            ProjectPackageReader().openPackage(target, fingerprint.reversed(), "1.0.0")
        }
        assertEquals("package_changed_since_preview", changed.code)

        val newer = File(dir, "newer.ipekproj")
        ProjectPackageWriter().write(draft(minAppVersion = "9.0.0"), newer)
        val tooOld = ProjectPackageReader().inspectFile(newer, "1.0.0")
        assertEquals("app_too_old", (tooOld as ProjectPackageReadResult.Failure).code)
    }

    @Test
    fun `the writer refuses files outside files and leaves an existing target alone`() {
        val target = File(dir, "intake.ipekproj").apply { writeText("previous") }
        val stray = File(dir, "b.txt").apply { writeText("x") }
        assertFailsWith<IllegalArgumentException> {
            ProjectPackageWriter().write(draft(files = listOf(DraftFile("secrets/b.txt", stray))), target)
        }
        assertFailsWith<IllegalStateException> {
            ProjectPackageWriter().write(draft(files = listOf(DraftFile("files/../b.txt", stray))), target)
        }
        assertEquals("previous", target.readText())
        assertEquals(listOf("b.txt", "datastore.db", "intake.ipekproj"), dir.list()!!.sorted())
    }
}
