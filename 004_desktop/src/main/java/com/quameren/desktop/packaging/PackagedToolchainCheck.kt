/*
 * Runs a self-check of the bundled worker toolchain from the command line and exits with status 0
 * on success or 1 on any thrown failure. main wraps run. run steps through toolchain status,
 * unpacking, two Gradle builds of a generated worker project, a process count and a daemon stop.
 * Each failed check throws through fail, check or a cast, and main turns it into an error line.
 * helpers and isSameProcessCommand find processes by comparing their canonical executable path
 * with the bundled java executable.
 */
package com.quameren.desktop.packaging

import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.data.services.ArchiveUnpacker
import com.quameren.desktop.data.services.WorkerSdkProvider
import com.quameren.desktop.data.services.WorkerToolchain
import com.quameren.desktop.mcp.IpekMcpWorkerSourceService
import com.quameren.desktop.ui.screens.workerdesigner.BuildPipelineUtils
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildRunner
import com.quameren.desktop.workerplugins.gradle.WorkerGradleDaemons
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.jvm.JvmStatic
import kotlin.system.exitProcess

/**
 * Self-check of the worker toolchain bundled with the app. Needs
 * `-Dipek.appDataDir=<scratch>` and a work folder as its only argument.
 *
 * It unpacks the repository archive, checks that a later start does not
 * unpack it again, builds a worker offline on a new Gradle daemon and again
 * on the warm daemon, and checks that `gradle --stop` leaves nothing running
 * on the bundled JDK.
 */
object PackagedToolchainCheck {

    /**
     * These names are matched as substrings of each process's arguments to label it in helpers.
     */
    private const val GRADLE_DAEMON_CLASS = "org.gradle.launcher.daemon.bootstrap.GradleDaemon"
    private const val KOTLIN_DAEMON_CLASS = "org.jetbrains.kotlin.daemon.KotlinCompileDaemon"

    @JvmStatic
    fun main(args: Array<String>) {
        try {
            // A missing argument goes through fail, so the usage message is also caught below and
            // exits with 1.
            run(File(args.getOrNull(0) ?: fail("usage: PackagedToolchainCheck <work folder>")))
        } catch (failure: Throwable) {
            // Falls back to the throwable's own text when it has no message.
            System.err.println("Packaged toolchain check FAILED: ${failure.message ?: failure}")
            exitProcess(1)
        }
        exitProcess(0)
    }

    private fun run(work: File) {
        // Like fail, check throws IllegalStateException, which main reports.
        check(System.getProperty("ipek.appDataDir").isNullOrBlank().not()) {
            "set -Dipek.appDataDir to a scratch folder"
        }
        // Wiping the work folder first means output from an earlier run cannot be mistaken for
        // this build's jar.
        work.deleteRecursively()
        work.mkdirs()

        // first() throws on an empty path list, which also ends the check as failed.
        val deepest = (AppPaths.composeResourcesDir() ?: fail("compose.application.resources.dir is not set"))
            .let(AppImagePaths::relativePaths).first()
        println("Deepest path in the app resources: ${deepest.length} characters: $deepest")

        val status = WorkerToolchain.status()
        if (status is WorkerToolchain.Status.Broken) {
            fail(status.failure.summary)
        }
        if (status == WorkerToolchain.Status.NotBundled) {
            fail("this runtime has no bundled toolchain (jpackage.app-version unset?)")
        }
        // Any status other than the two rejected above and Available makes this cast throw.
        status as WorkerToolchain.Status.Available
        val installed = status.installed
        val archive = installed.repositoryArchive
        println(
            "Repository archive: ${archive.file.length().mb()} MB, " +
                "${archive.fileCount} files, ${archive.totalBytes.mb()} MB unpacked; " +
                "Java ${installed.javaVersion}, Gradle ${installed.gradleVersion}",
        )

        val unpacked = timed("First unpack") { WorkerToolchain.unpack(installed) }
        println("Unpacked into ${unpacked.repository}")

        // A fresh unpacker over the same unpack directory stands in for a later app start;
        // unpacked is true only if it extracted the archive again.
        val recheck = timed("Check of the unpacked copy on a later start") {
            ArchiveUnpacker(AppPaths.unpackDirectory()).unpack(archive)
        }
        if (recheck.unpacked) fail("the second start unpacked the repository again")

        // Processes already running on the bundled JDK are left out of the count after the builds.
        val jdk = installed.javaExecutable.canonicalPath
        val daemonsBefore = helpers(jdk).keys

        val project = writeWorkerProject(work.resolve("worker"))
        val cold = timed("Offline worker build on a new daemon") { runBlocking { WorkerGradleBuildRunner.run(project) } }
        if (!cold.success) fail(cold.error)
        // listFiles gives null when build/libs is missing, and singleOrNull gives null for zero or
        // several jars; both cases fail.
        val jar = project.resolve("build/libs").listFiles { file -> file.extension == "jar" }
            ?.singleOrNull() ?: fail("the build produced no worker jar")
        println("Built ${jar.name} (${jar.length()} bytes), gradle_source=${cold.gradleSource}")

        // Removing the build output gives the warm run real work to do on the daemon the first
        // build started.
        project.resolve("build").deleteRecursively()
        val warm = timed("Offline rebuild on the warm daemon") { runBlocking { WorkerGradleBuildRunner.run(project) } }
        if (!warm.success) fail(warm.error)

        // Only pids that were not seen before the builds are counted.
        val helpers = helpers(jdk).filterKeys { pid -> pid !in daemonsBefore }
        // Example: a Gradle daemon plus a Kotlin compile daemon gives two entries and fails. A
        // single process labelled "main class not visible" passes.
        check(helpers.size == 1 && helpers.values.none { it.contains(KOTLIN_DAEMON_CLASS) }) {
            "expected one Gradle daemon on the bundled JDK after the builds, found: " +
                helpers.values.joinToString(" | ")
        }
        // single() cannot throw here because the check above ensured exactly one entry.
        println("Processes left on the bundled JDK: ${helpers.size} (pid ${helpers.keys.joinToString()}, ${helpers.values.single()})")

        // Any result other than STOPPED fails the check.
        when (val stopped = timed("gradle --stop") { WorkerGradleDaemons.stop(installed) }) {
            WorkerGradleDaemons.StopResult.STOPPED -> Unit
            else -> fail("gradle --stop returned $stopped")
        }
        // Polls every 100 ms for up to 10 000 ms. A pid with no process handle counts as gone.
        val deadline = System.currentTimeMillis() + 10_000
        while (helpers.keys.any { pid -> ProcessHandle.of(pid).map { it.isAlive }.orElse(false) }) {
            if (System.currentTimeMillis() > deadline) fail("the Gradle daemon is still running 10 s after gradle --stop")
            Thread.sleep(100)
        }
        println("Gradle daemon stopped; nothing left running on the bundled JDK")
        println("Packaged toolchain check OK")
    }

    private fun writeWorkerProject(root: File): File {
        val pluginId = "com.quameren.selfcheck.toolchain-check"
        val code = IpekMcpWorkerSourceService.defaultPluginCode(pluginId, "Toolchain check", "Packaged toolchain check.")
        // checkNotNull throws when the SDK cannot be extracted.
        val sdk = checkNotNull(WorkerSdkProvider.ensureExtracted()) { "the worker SDK is missing from the app" }
        // Backslashes in the SDK path are turned into forward slashes before the path goes into
        // the generated Kotlin build script.
        val buildGradle = BuildPipelineUtils.generateBuildGradle(
            pluginId,
            "Toolchain check",
            code,
            IpekMcpWorkerSourceService.defaultBuildGradleCode(pluginId),
            sdk.absolutePath.replace("\\", "/"),
            "1.0.0",
        )
        root.resolve("src/main/kotlin").mkdirs()
        root.resolve("src/main/kotlin/Plugin.kt").writeText(code)
        root.resolve("build.gradle.kts").writeText(buildGradle)
        root.resolve("settings.gradle.kts").writeText("rootProject.name = \"generated-plugin-toolchain-check\"\n")
        return root
    }

    /** Other live processes launched from [jdk], keyed by pid with their main class. */
    private fun helpers(jdk: String): Map<Long, String> {
        // The check's own JVM also runs on the bundled JDK, so it is excluded.
        val own = ProcessHandle.current().pid()
        return ProcessHandle.allProcesses()
            .filter { handle ->
                isSameProcessCommand(own, jdk, handle)
            }.toList()
            .associate { handle ->
                val arguments = handle.info().arguments().orElse(emptyArray())
                // The Gradle daemon class is tested first, so it wins if both names appear.
                handle.pid() to (
                    listOf(GRADLE_DAEMON_CLASS, KOTLIN_DAEMON_CLASS)
                        .firstOrNull { main -> arguments.any { it.contains(main) } }
                        ?: "main class not visible"
                    )
            }
    }

    private fun isSameProcessCommand(own: Long, jdk: String, handle: ProcessHandle): Boolean {
        // Processes whose executable is not visible are skipped.
        val command = handle.info().command().orElse(null) ?: return false
        // If canonicalPath throws, the raw command string is compared instead.
        return handle.pid() != own &&
            (runCatching { File(command).canonicalPath }.getOrElse { command } == jdk)
    }

    private fun <T> timed(label: String, block: () -> T): T {
        val start = System.nanoTime()
        val result = block()
        // Elapsed nanoseconds are divided by 1 000 000 with integer division, so 1 999 999 ns
        // prints 1 ms. Nothing is printed if the block throws.
        println("$label: ${(System.nanoTime() - start) / 1_000_000} ms")
        return result
    }

    /**
     * For example, 3 145 728 bytes gives "3.0". format uses the default locale, so the decimal
     * separator may be a comma.
     */
    private fun Long.mb(): String = "%.1f".format(this / (1024.0 * 1024.0))

    /**
     * Returning Nothing lets fail stand on the right of ?: and in typed expressions.
     */
    private fun fail(message: String): Nothing = error(message)
}
