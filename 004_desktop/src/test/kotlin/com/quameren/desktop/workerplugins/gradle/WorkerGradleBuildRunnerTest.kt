package com.quameren.desktop.workerplugins.gradle

import com.quameren.desktop.data.services.WorkerToolchain
import com.quameren.desktop.ui.screens.workerdesigner.BuildPipelineUtils
import com.quameren.desktop.workerplugins.loader.JarManifestReader
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import com.quameren.desktop.workerplugins.packages.WorkerPluginVersionStatus
import com.quameren.desktop.workerplugins.packages.addBuiltJarVersion
import com.quameren.desktop.workerplugins.provenance.WorkerProvenanceStore
import com.quameren.workerplugin.sdk.WorkerExecutor
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

/** A worker source is built by the runner (Gradle's stand-in from stubs/) and installed as a version. */
class WorkerGradleBuildRunnerTest {
    private val root: File = Files.createTempDirectory("worker-build").toFile()
    private var previousWrapper: String? = null

    @BeforeTest
    fun pointAtGradleStandIn() {
        previousWrapper = System.setProperty("ipek.gradleWrapper", File("../stubs/gradle/gradlew").absolutePath)
    }

    @AfterTest
    fun cleanUp() {
        previousWrapper?.let { System.setProperty("ipek.gradleWrapper", it) } ?: System.clearProperty("ipek.gradleWrapper")
        root.deleteRecursively()
    }

    private fun project(source: String): File {
        val dir = File(root, "plugin")
        File(dir, "src/main/kotlin/Plugin.kt").apply { parentFile.mkdirs(); writeText(source) }
        val sdk = File(WorkerExecutor::class.java.protectionDomain.codeSource.location.toURI()).absolutePath
        File(dir, "build.gradle.kts").writeText(
            BuildPipelineUtils.generateBuildGradle("com.example.echo", "Echo", source, source, sdk, "1.0.0"),
        )
        return dir
    }

    private val source = """
        package com.example.echo

        import com.quameren.workerplugin.sdk.ExecutionContext
        import com.quameren.workerplugin.sdk.ExecutionResult
        import com.quameren.workerplugin.sdk.WorkerExecutor
        import com.quameren.workerplugin.sdk.annotations.WorkerPlugin

        @WorkerPlugin(id = "com.example.echo", name = "Echo", description = "Echoes")
        class EchoWorker : WorkerExecutor {
            override suspend fun execute(context: ExecutionContext): ExecutionResult = ExecutionResult.Success("echo")
        }
    """.trimIndent()

    @Test
    fun `a worker source is built into a fat jar and installed as a new built version`() = runBlocking {
        val dir = project(source)
        val result = WorkerGradleBuildRunner.run(dir, toolchain = WorkerToolchain.Status.NotBundled)
        assertTrue(result.success, result.error)
        assertEquals(0, result.exitCode)

        val jar = File(dir, "build/libs").listFiles { f -> f.extension == "jar" }!!.single()
        val manifest = JarManifestReader().readManifest(jar).getOrThrow()
        assertEquals("com.example.echo.EchoWorker", manifest.workerPluginClass)

        val library = File(root, "library")
        val manager = WorkerPluginPackageManager(Dispatchers.IO, library, provenanceStore = WorkerProvenanceStore(library, Dispatchers.IO), appVersion = "1.0.0")
        val version = manager.addBuiltJarVersion(jar, "com.example.echo", 1, source, "built", "Echo", File(dir, "build.gradle.kts").readText(), result.output, "")
        assertEquals(WorkerPluginVersionStatus.BUILT, version.status)
        assertEquals(listOf(1), manager.getPackage("com.example.echo")!!.manifest.versions.map { it.versionNumber })
    }

    @Test
    fun `a source that does not compile fails the build with Gradle's output`() = runBlocking {
        val dir = project(source.replace("ExecutionResult.Success(\"echo\")", "undefinedCall()"))
        val result = WorkerGradleBuildRunner.run(dir, toolchain = WorkerToolchain.Status.NotBundled)
        assertFalse(result.success)
        assertTrue(result.error.startsWith("Gradle build failed (exit code"), result.error)
        assertTrue(result.output.contains("undefinedCall"), result.output)
    }
}
