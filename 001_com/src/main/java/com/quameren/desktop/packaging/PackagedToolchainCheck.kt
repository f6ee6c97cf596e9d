package com.quameren.desktop.packaging

import com.quameren.desktop.data.services.AnalyticsHolder
import com.quameren.desktop.data.services.AnalyticsHolder.DistributionState
import com.quameren.desktop.data.services.UnpackedCopyChecker
import com.quameren.desktop.data.services.WorkerSdkProvider
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.platform.AppPaths
import com.quameren.desktop.ui.screens.workerdesigner.BuildPipelineUtils
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildRunner
import com.quameren.desktop.workerplugins.gradle.WorkerGradleDaemons
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/**
 * Checks the bundled toolchain of a packaged app: unpacks the repository on first use,
 * checks that a later start does not unpack it again, builds a worker offline twice on
 * the bundled JDK and then stops the Gradle daemon those builds started.
 *
 * Usage: `PackagedToolchainCheck <work folder>`, with a scratch data folder given by
 * `-Dipek.appDataDir`.
 */
object PackagedToolchainCheck {

    /**
     * Each daemon process is recognised by finding one of these class names as a substring of any
     * of its command-line arguments.
     */
    private const val GRADLE_DAEMON_CLASS = "org.gradle.launcher.daemon.bootstrap.GradleDaemon"
    private const val KOTLIN_DAEMON_CLASS = "org.jetbrains.kotlin.daemon.KotlinCompileDaemon"

    @JvmStatic
    fun main(args: Array<String>) {
        // Any Throwable, including the IllegalStateException thrown by fail, is reported here with
        // its message and exits with status 1.
        try {
            // A missing argument fails inside the try block, so the usage text is printed as a
            // failure and the exit status is 1.
            val workDir = File(args.getOrNull(0) ?: fail("usage: PackagedToolchainCheck <work folder>"))
            run(workDir)
        } catch (e: Throwable) {
            System.err.println("Packaged toolchain check FAILED: ${e.message ?: e}")
            exitProcess(1)
        }
        // Ends the JVM with status 0 on success, even if other threads are still running.
        exitProcess(0)
    }

    private fun run(workDir: File) {
        // Both an unset property and a blank value are rejected.
        val appDataDir = System.getProperty("ipek.appDataDir")
            ?: fail("set -Dipek.appDataDir to a scratch folder")
        if (appDataDir.isBlank()) fail("set -Dipek.appDataDir to a scratch folder")

        // Start from an empty work folder.
        workDir.deleteRecursively()
        workDir.mkdirs()

        // The first entry returned is printed as the deepest path. first() throws on an empty
        // list, and main reports that as a failure.
        val longest = AppImagePaths.relativePaths(
            AppPaths.resourcesDir ?: fail("compose.application.resources.dir is not set"),
        ).first()
        println("Deepest path in the app resources: ${longest.length} characters: $longest")

        // Only the Ready state continues. Failed and Missing both end the check with an error.
        when (val state = AnalyticsHolder.currentState()) {
            is DistributionState.Failed -> fail(state.error.message)
            DistributionState.Missing -> fail("this runtime has no bundled toolchain (jpackage.app-version unset?)")
            is DistributionState.Ready -> {
                val installation = state.installation
                val archive = installation.archive
                println(
                    "Repository archive: ${archive.file.length().mb()} MB, ${archive.fileCount} files, " +
                        "${archive.unpackedBytes.mb()} MB unpacked; Java ${installation.javaVersion}, " +
                        "Gradle ${installation.gradleVersion}",
                )

                val first = timed("First unpack") { AnalyticsHolder.unpack(installation) }
                println("Unpacked into ${first.directory}")

                // A separate UnpackedCopyChecker over the toolchain folder stands in for a later
                // start. If it reports that it unpacked again, the check fails.
                val second = timed("Check of the unpacked copy on a later start") {
                    UnpackedCopyChecker(AppPaths.toolchainDir).ensureUnpacked(archive)
                }
                if (second.unpacked) fail("the second start unpacked the repository again")

                // The canonical path is used because helpers compares canonical executable paths.
                // A symlinked path would otherwise not match.
                val javaExecutable = installation.javaExecutable.canonicalPath
                // Takes a snapshot of pids already running on this JDK before any build, so older
                // processes are not counted as started by the builds.
                val before = helpers(javaExecutable).keys

                val worker = writeWorkerProject(workDir.resolve("worker"))
                val build = timed("Offline worker build on a new daemon") {
                    runBlocking { WorkerGradleBuildRunner.run(worker, listOf("shadowJar", "-q", "--offline")) }
                }
                if (!build.success) fail(build.error)
                // A missing build/libs folder (listFiles returns null), no jar, or more than one
                // jar all fail through singleOrNull.
                val jar = worker.resolve("build/libs").listFiles { file -> file.extension == "jar" }
                    ?.singleOrNull() ?: fail("the build produced no worker jar")
                println("Built ${jar.name} (${jar.length()} bytes), gradle_source=${build.gradleSource}")

                // A second build reuses the warm daemon instead of starting a second one.
                worker.resolve("build").deleteRecursively()
                val rebuild = timed("Offline rebuild on the warm daemon") {
                    runBlocking { WorkerGradleBuildRunner.run(worker, listOf("shadowJar", "-q", "--offline")) }
                }
                if (!rebuild.success) fail(rebuild.error)

                // Keeps only the processes that appeared after the snapshot taken before the
                // builds.
                val started = helpers(javaExecutable).filterKeys { it !in before }
                // Passes only with exactly one new process that is not labelled as the Kotlin
                // daemon. Two new pids fail, and so does one pid labelled KotlinCompileDaemon. A
                // single process labelled "main class not visible" still passes.
                val onlyDaemon = started.size == 1 && started.values.none { KOTLIN_DAEMON_CLASS in it }
                if (!onlyDaemon) {
                    fail("expected one Gradle daemon on the bundled JDK after the builds, found: " +
                        started.values.joinToString(" | "))
                }
                // single() cannot throw here, because the size was checked to be 1 above.
                println("Processes left on the bundled JDK: ${started.size} " +
                    "(pid ${started.keys.joinToString()}, ${started.values.single()})")

                val stop = timed("gradle --stop") { WorkerGradleDaemons.stop(installation) }
                // Any StopResult other than STOPPED fails the check.
                if (stop != WorkerGradleDaemons.StopResult.STOPPED) fail("gradle --stop returned $stop")

                // Wait up to 10 s for the started processes to exit.
                val deadline = System.currentTimeMillis() + 10_000
                // ProcessHandle.of is empty once a pid has gone, and that counts as not alive.
                // Polling every 100 ms, the loop fails once more than 10 s have passed.
                while (started.keys.any { ProcessHandle.of(it).map(ProcessHandle::isAlive).orElse(false) }) {
                    if (System.currentTimeMillis() > deadline) {
                        fail("the Gradle daemon is still running 10 s after gradle --stop")
                    }
                    Thread.sleep(100)
                }
                println("Gradle daemon stopped; nothing left running on the bundled JDK")
                println("Packaged toolchain check OK")
            }
        }
    }

    /**
     * Writes a minimal worker project into [root] and returns [root].
     */
    private fun writeWorkerProject(root: File): File {
        // The same package name is passed to both the plugin source and the generated build
        // script.
        val packageName = "com.quameren.selfcheck.toolchain-check"
        val plugin = IpekMcpWorkerSourceService.defaultPluginCode(
            packageName,
            "Toolchain check",
            "Packaged toolchain check.",
        )
        // A null result from ensureExtracted means no SDK folder, and the check fails.
        val sdk = WorkerSdkProvider.ensureExtracted() ?: fail("the worker SDK is missing from the app")
        // Backslashes in the SDK path are turned into forward slashes, so C:\x\sdk is passed as
        // C:/x/sdk.
        val buildGradle = BuildPipelineUtils.generateBuildGradle(
            packageName,
            "Toolchain check",
            plugin,
            IpekMcpWorkerSourceService.defaultBuildGradleCode(packageName),
            sdk.absolutePath.replace("\\", "/"),
            "1.0.0",
        )
        root.resolve("src/main/kotlin").mkdirs()
        root.resolve("src/main/kotlin/Plugin.kt").writeText(plugin)
        root.resolve("build.gradle.kts").writeText(buildGradle)
        // The settings file only names the root project, which makes the folder a standalone
        // Gradle build.
        root.resolve("settings.gradle.kts").writeText("rootProject.name = \"generated-plugin-toolchain-check\"\n")
        return root
    }

    /**
     * The processes other than this one whose executable is [javaExecutable], by pid, each with
     * the daemon main class found in its arguments.
     */
    private fun helpers(javaExecutable: String): Map<Long, String> {
        // This JVM's pid is excluded below, in case it runs on the same executable.
        val ownPid = ProcessHandle.current().pid()
        // A process whose command is not visible is skipped. If canonicalising its executable
        // fails, the raw command string is compared instead.
        return ProcessHandle.allProcesses()
            .filter { process ->
                val executable = process.info().command().orElse(null) ?: return@filter false
                if (process.pid() == ownPid) return@filter false
                runCatching { File(executable).canonicalPath }.getOrDefault(executable) == javaExecutable
            }
            .toList()
            .associate { process ->
                val args = process.info().arguments().orElse(emptyArray<String>())
                // The Gradle class is checked first, so a process whose arguments mention both
                // classes is labelled as the Gradle daemon.
                process.pid() to (
                    listOf(GRADLE_DAEMON_CLASS, KOTLIN_DAEMON_CLASS)
                        .firstOrNull { mainClass -> args.any { it.contains(mainClass) } }
                        ?: "main class not visible"
                    )
            }
    }

    /**
     * The elapsed time is truncated to whole milliseconds. If block throws, nothing is printed and
     * the exception propagates.
     */
    private fun <T> timed(label: String, block: () -> T): T {
        val start = System.nanoTime()
        val result = block()
        val millis = (System.nanoTime() - start) / 1_000_000
        println("$label: $millis ms")
        return result
    }

    /**
     * Converts bytes to mebibytes with one decimal, for example 5_242_880 becomes "5.0". The
     * decimal separator follows the default locale.
     */
    private fun Long.mb(): String = "%.1f".format(this / (1024.0 * 1024.0))

    /**
     * error throws IllegalStateException with the message, and main catches it and exits with
     * status 1.
     */
    private fun fail(message: String): Nothing = error(message)
}
