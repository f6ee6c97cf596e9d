package com.quameren.desktop.workerplugins.gradle

import com.quameren.desktop.core.HostPlatform
import com.quameren.desktop.data.services.ToolchainIOException
import com.quameren.desktop.data.services.WorkerToolchain
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * Builds worker-plugin projects through the bundled Gradle when it is available,
 * falling back to the project's own Gradle wrapper otherwise.
 */
object WorkerGradleBuildRunner {

    /**
     * Runs Gradle with [gradleArgs] inside [projectDir] and suspends until the process
     * finishes. Returns a [WorkerGradleBuildResult] with success flag, exit code,
     * captured combined stdout/stderr, or the reason the build could not be started.
     *
     * ### Execution mode
     * When the bundled Gradle is available it is unpacked and used. Otherwise this falls
     * back to resolving a `gradlew` wrapper through [HostPlatform.wrapperCommand].
     */
    suspend fun run(
        projectDir: File,
        gradleArgs: List<String> = listOf("shadowJar", "-q"),
        toolchain: WorkerToolchain.Status = WorkerToolchain.status(),
    ): WorkerGradleBuildResult = coroutineScope {
        // Daemon flags are appended after the caller's arguments, so the default call becomes
        // "shadowJar", "-q" followed by whatever the daemon settings add.
        val effectiveArgs = gradleArgs + WorkerGradleDaemons.buildArguments()
        val mode = WorkerToolchain.statusLabel(toolchain)
        val processBuilder: ProcessBuilder
        val commandLabel: String

        when (toolchain) {
            is WorkerToolchain.Status.Broken -> {
                // The bundled toolchain is broken; report it instead of falling back to the wrapper.
                return@coroutineScope toolchainFailure(toolchain.failure)
            }
            is WorkerToolchain.Status.Available -> {
                val bundled = try {
                    withContext(Dispatchers.IO) {
                        WorkerToolchain.unpack(toolchain.installed)
                    }
                } catch (failure: ToolchainIOException) {
                    // An unpack failure is reported as a toolchain failure, and the wrapper is
                    // never tried as a fallback.
                    return@coroutineScope toolchainFailure(failure)
                }
                processBuilder = ProcessBuilder(
                    WorkerToolchain.buildGradleArgs(bundled, effectiveArgs),
                )
                    .directory(projectDir)
                    .redirectErrorStream(true)
                // Set up the child build's environment for the bundled Java home.
                WorkerToolchain.configureEnvironment(processBuilder, bundled.javaHome)
                // Used only to prefix the could-not-start message below.
                commandLabel = "Bundled Gradle ${bundled.gradleVersion} " +
                    "(${bundled.javaExecutable.absolutePath})"
            }
            WorkerToolchain.Status.NotBundled -> {
                val wrapperName = if (HostPlatform.isWindows()) "gradlew.bat" else "gradlew"
                // -Dipek.gradleWrapper points at a stand-in for Gradle where Gradle can't be had.
                val wrapper = System.getProperty("ipek.gradleWrapper")?.let(::File) ?: File(projectDir, wrapperName)
                if (!wrapper.exists()) {
                    return@coroutineScope WorkerGradleBuildResult(
                        success = false,
                        exitCode = null,
                        output = "",
                        error = "Gradle wrapper not found at ${wrapper.absolutePath}",
                        failureStage = "wrapper_start",
                        gradleSource = mode,
                    )
                }
                // Skipped on Windows, where gradlew.bat is run through the command interpreter
                // instead of being checked for an execute bit.
                if (!HostPlatform.isWindows() && !wrapper.canExecute()) {
                    return@coroutineScope WorkerGradleBuildResult(
                        success = false,
                        exitCode = null,
                        output = "",
                        error = "Gradle wrapper is not executable at ${wrapper.absolutePath}",
                        failureStage = "wrapper_start",
                        gradleSource = mode,
                    )
                }
                processBuilder = ProcessBuilder(HostPlatform.wrapperCommand(wrapper, effectiveArgs))
                    .directory(projectDir)
                    .redirectErrorStream(true)
                // A GUI-launched JVM on macOS/Linux often lacks user Java paths, so prepend
                // common JDK locations.
                addExtraToolDirsToPath(processBuilder)
                commandLabel = "Gradle wrapper at ${wrapper.absolutePath}"
            }
        }

        val process = try {
            processBuilder.start()
        } catch (failure: Exception) {
            // Falls back to the exception's class name when it has no message, and to an empty
            // string when even that is unavailable.
            val detail = failure.message ?: failure::class.simpleName.orEmpty()
            return@coroutineScope WorkerGradleBuildResult(
                success = false,
                exitCode = null,
                output = "",
                error = "$commandLabel could not start: $detail",
                failureStage = "wrapper_start",
                gradleSource = mode,
            )
        }

        // Counted only once the process has actually started. Earlier returns never reach the
        // finally block below, so every buildStarted is matched by exactly one buildFinished.
        WorkerGradleDaemons.buildStarted(mayRun = toolchain is WorkerToolchain.Status.Available)
        // Drain stdout+stderr on a worker thread while Gradle runs so a full pipe buffer
        // cannot stall the build.
        val outputRead = async(Dispatchers.IO) {
            process.inputStream.bufferedReader().use { it.readText() }
        }

        try {
            // Wait for Gradle to exit; `runInterruptible` forwards cancellation into `waitFor`.
            val exitCode = runInterruptible(Dispatchers.IO) { process.waitFor() }
            // Gradle closes its output when it exits, so the reader completes here.
            val output = outputRead.await()

            WorkerGradleBuildResult(
                success = exitCode == 0,
                exitCode = exitCode,
                output = output,
                error = if (exitCode != 0) "Gradle build failed (exit code $exitCode):\n$output" else "",
                gradleSource = mode,
            )
        } catch (ce: CancellationException) {
            // Tear the whole process tree down before rethrowing so cancelling actually
            // stops the build.
            terminateProcessTree(process)
            // Do not `await()` after cancellation; `cancel()` is non-blocking and stops the
            // reader from lingering.
            outputRead.cancel()
            throw ce
        } finally {
            // Runs on a zero exit, a non-zero exit and cancellation alike, keeping the
            // started/finished pairing balanced.
            WorkerGradleDaemons.buildFinished()
        }
    }

    /**
     * Shared by the Broken status and unpack failures, so the mode is always reported as "bundled"
     * here.
     */
    private fun toolchainFailure(failure: ToolchainIOException): WorkerGradleBuildResult =
        WorkerGradleBuildResult(
            success = false,
            exitCode = null,
            output = "",
            error = failure.summary,
            failureStage = TOOLCHAIN_STAGE,
            gradleSource = "bundled",
            toolchainFailure = failure.toolsStatus,
        )

    /**
     * Kills [process] and every descendant it spawned, escalating from `destroy()` to
     * `destroyForcibly()` when the process does not exit within the grace period.
     *
     * Best-effort and never throws, so it cannot replace the original
     * CancellationException in a cancellation handler.
     */
    fun terminateProcessTree(process: Process) {
        // Capture descendants first, while the parent is still alive.
        val descendants = runCatching {
            // The stream from descendants() must be closed, hence use. It is listed before any
            // destroy because children of an exited parent may no longer show up as its
            // descendants.
            process.toHandle().descendants().use { it.toList() }
        }.getOrDefault(emptyList())

        // Descendants in reverse order, then the process itself.
        descendants.asReversed().forEach { runCatching { it.destroy() } }
        // The parent is signalled after its descendants, so it cannot spawn replacements for
        // children that are already gone.
        runCatching { process.destroy() }

        // Give the JVM a beat to exit cleanly, then make it definite.
        val exited = runCatching {
            process.waitFor(PROCESS_SHUTDOWN_GRACE_SECONDS, TimeUnit.SECONDS)
        }.getOrDefault(false)
        // Escalation depends only on the parent's exit. Descendants are force-destroyed again
        // whatever state they are in, and runCatching absorbs any failure.
        if (!exited) {
            descendants.asReversed().forEach { runCatching { it.destroyForcibly() } }
            runCatching { process.destroyForcibly() }
            // Reap the forcibly destroyed process.
            runCatching { process.waitFor(PROCESS_SHUTDOWN_GRACE_SECONDS, TimeUnit.SECONDS) }
        }
    }

    /**
     * GUI-launched JVMs on macOS/Linux often lack the user's shell `PATH` (Homebrew,
     * SDKMAN!, asdf, jenv). Prepend common JDK/tool locations so `gradlew` shell scripts
     * and any `java` they resolve are found even when the desktop app was opened from Finder.
     */
    fun addExtraToolDirsToPath(builder: ProcessBuilder) {
        val env = builder.environment()
        // On Windows the variable is usually spelled "Path". Matching case-insensitively updates
        // that entry rather than adding a second "PATH" key next to it.
        val pathKey = env.keys.firstOrNull { it.equals("PATH", ignoreCase = true) } ?: "PATH"
        val existing = env[pathKey].orEmpty()
        val prepend = extraToolDirs()
        // distinct keeps the first occurrence, so the prepended dirs win. For example, prepend
        // ["/opt/homebrew/bin"] with an existing "/usr/bin:/opt/homebrew/bin" gives
        // "/opt/homebrew/bin:/usr/bin". An empty PATH splits to [""], which the blank filter
        // drops.
        val merged = (prepend + existing.split(File.pathSeparator))
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString(File.pathSeparator)
        env[pathKey] = merged
    }

    /** Common tool directories absent from a GUI process `PATH` on macOS/Linux. */
    fun extraToolDirs(): List<String> {
        // If user.home is unset, the entries below become root-relative paths like "/.sdkman/...",
        // and the isDirectory filter normally discards them.
        val home = System.getProperty("user.home").orEmpty()
        return listOfNotNull(
            System.getenv("JAVA_HOME")?.takeIf { it.isNotBlank() }?.let { File(it, "bin").absolutePath },
            "/opt/homebrew/bin",
            "/usr/local/bin",
            "$home/.sdkman/candidates/java/current/bin",
            "$home/.jenv/shims",
            "$home/.asdf/shims",
        ).filter { it.isNotBlank() && File(it).isDirectory }
    }

    /**
     * Grace period granted to Gradle's JVM after a soft `destroy()` before escalating to
     * `destroyForcibly()`.
     */
    private const val PROCESS_SHUTDOWN_GRACE_SECONDS = 2L

    /**
     * Recorded in [WorkerGradleBuildResult.failedStage] when the bundled toolchain itself
     * could not be used. Distinct from `wrapper_start`.
     */
    const val TOOLCHAIN_STAGE = "toolchain"
}
