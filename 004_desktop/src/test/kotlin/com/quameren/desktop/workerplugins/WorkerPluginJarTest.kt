package com.quameren.desktop.workerplugins

import com.quameren.desktop.workerplugins.loader.JarManifestReader
import com.quameren.desktop.workerplugins.loader.PluginClassLoader
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import com.quameren.desktop.workerplugins.provenance.WorkerOrigin
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.desktop.workerplugins.schema.ConditionalDisplay
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchemaExtractor
import com.quameren.workerplugin.sdk.WorkerExecutor
import java.io.File
import java.net.URLClassLoader
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking

class WorkerPluginJarTest {
    private val root: File = Files.createTempDirectory("worker-plugin-test").toFile()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    private fun manager(library: File) = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO),
        appVersion = "1.0.0",
    )

    private val source = """
        package com.example.echo

        import com.quameren.workerplugin.sdk.ExecutionContext
        import com.quameren.workerplugin.sdk.ExecutionResult
        import com.quameren.workerplugin.sdk.WorkerExecutor
        import com.quameren.workerplugin.sdk.annotations.Advanced
        import com.quameren.workerplugin.sdk.annotations.BooleanParam
        import com.quameren.workerplugin.sdk.annotations.EnumParam
        import com.quameren.workerplugin.sdk.annotations.ShowIf
        import com.quameren.workerplugin.sdk.annotations.StringParam
        import com.quameren.workerplugin.sdk.annotations.WorkerPlugin

        @WorkerPlugin(id = "com.example.echo", name = "Echo", description = "Echoes its text", category = "Text")
        class EchoWorker : WorkerExecutor {
            @StringParam(name = "Text", order = 1)
            var text: String = "hi"

            @BooleanParam(name = "Loud", order = 2)
            var loud: Boolean = false

            @EnumParam(name = "Case", options = ["UPPER", "LOWER"], defaultValue = "UPPER", order = 3)
            @ShowIf(property = "loud", equals = "true")
            var case: String = "UPPER"

            @Advanced
            @StringParam(name = "Suffix", order = 4)
            var suffix: String = ""

            override suspend fun execute(context: ExecutionContext): ExecutionResult = ExecutionResult.Success(text)
        }
    """.trimIndent()

    private val attributes = mapOf(
        "WorkerPlugin-Class" to "com.example.echo.EchoWorker",
        "WorkerPlugin-Id" to "com.example.echo",
        "WorkerPlugin-Version" to "1.0.0",
        "WorkerPlugin-Name" to "Echo",
        "SDK-Version" to "3.4.0",
        "WorkerPlugin-UsesDatastore" to "false",
    )

    @Test
    fun `a built worker jar is installed as a version, loaded in its own class loader and its schema read from the annotations`() = runBlocking {
        val jar = WorkerJarBuilder.build(File(root, "build"), source, attributes)
        val library = File(root, "library")
        val manager = manager(library)

        val version = manager.addBuiltJarVersion(jar, "com.example.echo", 1, source, "first", "Echo", "// gradle", "log", "")
        assertEquals(WorkerPluginVersionStatus.BUILT, version.status)
        assertEquals("3.4.0", version.sdkVersion)
        val installed = manager.listPackages().single()
        assertEquals("com.example.echo", installed.manifest.workerPluginId)
        assertEquals("Text", installed.manifest.category)
        assertEquals(WorkerOrigin.LOCAL, manager.originOf("com.example.echo"))

        val extracted = manager.extractJar("com.example.echo", 1)
        val jarManifest = JarManifestReader().readManifest(extracted).getOrThrow()
        assertEquals("com.example.echo.EchoWorker", jarManifest.workerPluginClass)
        assertEquals(false, jarManifest.usesDatastore)

        PluginClassLoader(extracted.toURI().toURL(), javaClass.classLoader).use { loader ->
            @Suppress("UNCHECKED_CAST")
            val workerClass = loader.loadClass(jarManifest.workerPluginClass).kotlin as kotlin.reflect.KClass<out WorkerExecutor>
            val schema = WorkerPluginSchemaExtractor().extract(workerClass)
            assertEquals("Echo", schema.metadata.name)
            assertEquals(listOf("text", "loud", "case", "suffix"), schema.paramFields.map { it.propertyName })
            val case = schema.paramFields[2] as ParamField.Enum
            assertEquals(listOf("UPPER", "LOWER"), case.options)
            assertEquals(ConditionalDisplay("loud", "true"), case.showIf)
            assertTrue(schema.paramFields[3].advanced)
            assertTrue(!schema.paramFields[0].advanced)
        }
    }

    @Test
    fun `bundled packages are installed at start-up with catalog provenance and a later bundle adds only newer versions`() = runBlocking {
        val jar = WorkerJarBuilder.build(File(root, "build"), source, attributes)
        val authoring = manager(File(root, "authoring"))
        authoring.addBuiltJarVersion(jar, "com.example.echo", 1, source, "first", "Echo", "// gradle", "log", "")
        val resources = File(root, "resources/builtin-workers").apply { mkdirs() }
        authoring.listPackages().single().packageFile.copyTo(File(resources, "echo.ipek"))
        File(resources, "index.txt").writeText("# bundled workers\n\necho.ipek\n")

        val library = File(root, "library")
        val startup = manager(library)
        URLClassLoader(arrayOf(File(root, "resources").toURI().toURL()), null).use { bundle ->
            val listed = startup.listPackagesWithBundledInstalled(bundle)
            assertEquals(listOf("com.example.echo"), listed.map { it.manifest.workerPluginId })
            assertEquals(WorkerOrigin.CATALOG, startup.originOf("com.example.echo"))

            // A second pass with the same bundle finds nothing new and keeps the single version.
            startup.listPackagesWithBundledInstalled(bundle)
            assertEquals(listOf(1), startup.listPackages().single().manifest.versions.map { it.versionNumber })
        }
    }

    @Test
    fun `a draft never overwrites a built version, a failed build is recorded and an unbuilt version has no jar`() = runBlocking {
        val jar = WorkerJarBuilder.build(File(root, "build"), source, attributes)
        val manager = manager(File(root, "library"))
        manager.addBuiltJarVersion(jar, "com.example.echo", 1, source, "first", "Echo", "// gradle", "log", "")

        val draft = manager.createDraftVersion("com.example.echo", "Echo", source, "// gradle", "second", 1, "")
        assertEquals(2, draft.versionNumber)
        assertEquals(WorkerPluginVersionStatus.DRAFT, draft.status)
        assertEquals(source, manager.readVersionSource("com.example.echo", 2).pluginCode)

        val failed = manager.markVersionBuildFailed("com.example.echo", 2, "compilation failed")
        assertEquals(WorkerPluginVersionStatus.BUILD_FAILED, failed?.status)
        val versions = manager.getPackage("com.example.echo")!!.manifest.versions
        assertEquals(listOf(WorkerPluginVersionStatus.BUILT, WorkerPluginVersionStatus.BUILD_FAILED), versions.map { it.status })

        val error = assertFailsWith<IllegalStateException> { manager.extractJar("com.example.echo", 2) }
        assertTrue(error.message!!.contains("has not been built"), error.message)
    }

    @Test
    fun `a build failure recorded while another draft is being added keeps that draft`() = runBlocking {
        val manager = manager(File(root, "library"))
        manager.createDraftVersion("com.example.echo", "Echo", source, "// gradle", "first", 1, "")

        // While another write holds the package, a second draft and then the failure of v1 wait
        // for it, in that order.
        manager.packageWriteMutex.lock()
        val draft = async(Dispatchers.IO) { manager.createDraftVersion("com.example.echo", "Echo", source, "// gradle", "second", null, "") }
        delay(300)
        val failed = async(Dispatchers.IO) { manager.markVersionBuildFailed("com.example.echo", 1, "compilation failed") }
        delay(300)
        manager.packageWriteMutex.unlock()
        assertEquals(2, draft.await().versionNumber)
        failed.await()

        val versions = manager.getPackage("com.example.echo")!!.manifest.versions
        assertEquals(listOf(WorkerPluginVersionStatus.BUILD_FAILED, WorkerPluginVersionStatus.DRAFT), versions.map { it.status })
    }
}
