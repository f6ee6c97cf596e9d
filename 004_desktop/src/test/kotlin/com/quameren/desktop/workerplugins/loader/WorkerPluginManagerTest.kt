package com.quameren.desktop.workerplugins.loader

import com.quameren.desktop.domain.runtime.ExecutorRegistry
import com.quameren.desktop.domain.runtime.WorkerTypeRegistry
import com.quameren.desktop.workerplugins.WorkerJarBuilder
import com.quameren.desktop.workerplugins.WorkerPluginExecutorAdapter
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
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
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotSame
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** Installed worker packages are migrated and loaded at start-up, each version in its own class loader. */
class WorkerPluginManagerTest {
    private val root: File = Files.createTempDirectory("worker-plugin-manager").toFile()

    @AfterTest
    fun cleanUp() {
        root.deleteRecursively()
    }

    private fun source(id: String) = """
        package com.example.csv

        import com.quameren.workerplugin.sdk.ExecutionContext
        import com.quameren.workerplugin.sdk.ExecutionResult
        import com.quameren.workerplugin.sdk.WorkerExecutor
        import com.quameren.workerplugin.sdk.annotations.StringParam
        import com.quameren.workerplugin.sdk.annotations.WorkerPlugin

        @WorkerPlugin(id = "$id", name = "CSV Creator", description = "Writes CSV files")
        class CsvWorker : WorkerExecutor {
            @StringParam(name = "Separator", order = 1)
            var separator: String = ","

            override suspend fun execute(context: ExecutionContext): ExecutionResult = ExecutionResult.Success("ok")
        }
    """.trimIndent()

    private fun attributes(id: String, sdk: String) = mapOf(
        "WorkerPlugin-Class" to "com.example.csv.CsvWorker",
        "WorkerPlugin-Id" to id,
        "WorkerPlugin-Version" to "1.0.0",
        "WorkerPlugin-Name" to "CSV Creator",
        "SDK-Version" to sdk,
    )

    private fun packageManager(library: File) = WorkerPluginPackageManager(
        ioDispatcher = Dispatchers.IO,
        workerLibraryDir = library,
        provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO),
        appVersion = "1.0.0",
    )

    /**
     * Builds a worker declaring [id] and stores its package in [library] as `<id>.ipek`. Marketplace ids
     * can't be built locally, so such a package is authored under [authorId] and placed by file name.
     */
    private suspend fun install(library: File, id: String, sdk: String = "3.4.0", authorId: String = id) {
        val jar = WorkerJarBuilder.build(File(root, "build-$id-$sdk"), source(id), attributes(id, sdk))
        val author = packageManager(File(root, "authoring-$id"))
        author.addBuiltJarVersion(jar, authorId, 1, source(id), "first", "CSV Creator", "// gradle", "log", "")
        author.listPackages().single().packageFile.copyTo(File(library, "$id.ipek"))
    }

    @Test
    fun `start-up adopts a legacy package under its canonical id and loads it into the registries in its own class loader`() = runBlocking {
        val library = File(root, "library")
        install(library, "com.quameren.builtin.csv-creator", authorId = "com.example.local")
        val types = WorkerTypeRegistry()
        val executors = ExecutorRegistry()
        val manager = WorkerPluginManager(
            workerTypeRegistry = types,
            executorRegistry = executors,
            schemaExtractor = WorkerPluginSchemaExtractor(),
            settings = PropertiesSettings(Properties()),
            packageManager = packageManager(library),
        )

        manager.initialize()
        assertTrue(File(library, "run.ipek.csv-creator.ipek").isFile)
        assertFalse(File(library, "com.quameren.builtin.csv-creator.ipek").exists())

        val loaded = manager.loadPackageVersion("run.ipek.csv-creator", 1)
        assertIs<WorkerPluginLoadResult.Success>(loaded)
        val runtimeId = "run.ipek.csv-creator@v1"
        assertEquals("CSV Creator", types.find(runtimeId)?.displayName)
        val executor = assertIs<WorkerPluginExecutorAdapter>(executors.find(runtimeId))
        assertEquals(listOf("separator"), executor.schema.paramFields.map { it.propertyName })
        assertIs<PluginClassLoader>(executor.workerPluginClass.classLoader)
        assertNotSame(javaClass.classLoader, executor.workerPluginClass.classLoader)
        assertEquals(1, manager.getPlugin("run.ipek.csv-creator")?.versionNumber)
        assertIs<WorkerPluginLoadResult.AlreadyLoaded>(manager.loadPackageVersion("run.ipek.csv-creator", 1))

        assertTrue(manager.unloadPlugin("run.ipek.csv-creator"))
        assertFalse(types.contains(runtimeId))
        assertFalse(executors.contains(runtimeId))
        assertFalse(manager.isPluginLoaded(runtimeId))
    }

    @Test
    fun `a worker built for a newer SDK is refused and nothing is registered`() = runBlocking {
        val library = File(root, "library")
        install(library, "com.example.future", sdk = "3.5")
        val types = WorkerTypeRegistry()
        val executors = ExecutorRegistry()
        val manager = WorkerPluginManager(types, executors, WorkerPluginSchemaExtractor(), PropertiesSettings(Properties()), packageManager = packageManager(library))
        manager.initialize()

        val result = manager.loadPackageVersion("com.example.future", 1)
        val refused = assertIs<WorkerPluginLoadResult.IncompatibleSdk>(result)
        assertEquals("3.5", refused.requiredSdk)
        assertTrue(types.list().isEmpty())
        assertFalse(executors.contains("com.example.future@v1"))
    }
}
