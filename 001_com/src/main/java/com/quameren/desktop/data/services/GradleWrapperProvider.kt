package com.quameren.desktop.data.services

import com.quameren.desktop.platform.AppPaths
import com.quameren.desktop.platform.OsSupport
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildRunner
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.Volatile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Provisions the bundled Gradle wrapper.
 *
 * The wrapper files ship inside the jar's resources under `/gradle-wrapper/`,
 * are extracted to a stable directory on demand, and the Gradle *distribution*
 * is downloaded by running the wrapper. State is detected by looking for the
 * distribution's `bin/gradle` script, so re-runs are safe.
 *
 * Versions are pinned to Gradle **8.14.3**.
 */
object GradleWrapperProvider {

    /** Pinned Gradle version the wrapper/distribution is fetched for. */
    const val GRADLE_VERSION = "8.14.3"

    /** How long the wrapper download may stall before failing (ms). */
    const val NETWORK_TIMEOUT_MS = 180_000 // 3 minutes

    private const val RESOURCE_ROOT = "/gradle-wrapper"

    private const val PROPERTIES_RESOURCE = "gradle/wrapper/gradle-wrapper.properties"

    /** All files the wrapper needs, laid out to mirror a project's ./gradle dir. */
    private val WRAPPER_RESOURCES = listOf(
        "gradlew",
        "gradlew.bat",
        "gradle/wrapper/gradle-wrapper.jar",
        PROPERTIES_RESOURCE,
    )

    private val gradlewName get() = if (OsSupport.isWindows()) "gradlew.bat" else "gradlew"

    /** Recent wrapper stdout is kept only as a short tail for classification. */
    private const val MAX_CAPTURED_CHARS = 24_000

    /** Ensures two provisioning runs never start wrapper processes at once. */
    private val provisioningMutex = Mutex()

    /** Currently running wrapper process, used by the process shutdown hook. */
    @Volatile
    private var activeProcess: Process? = null

    private val shutdownHookInstalled = AtomicBoolean(false)

    /** Absolute directory holding the extracted wrapper (`gradlew`, `gradle/wrapper/`). */
    fun wrapperDir(): File = AppPaths.getGradleWrapperDir()

    /**
     * Extracts the wrapper files to [dir] if absent or different. Files that
     * already match the bundled content are left untouched. Returns [dir] on
     * success (or if a prior extraction exists and the bundled resources are
     * missing), or `null` only when extraction was impossible and no prior copy exists.
     */
    fun ensureExtracted(dir: File = wrapperDir()): File? {
        // -Dipek.gradleWrapper names a stand-in for Gradle where Gradle can't be had: its folder
        // serves every build path as the wrapper.
        System.getProperty("ipek.gradleWrapper")?.let { return File(it).absoluteFile.parentFile }
        WRAPPER_RESOURCES.forEach { resourcePath ->
            val target = File(dir, resourcePath)
            val resourceBytes = javaClass.getResourceAsStream("$RESOURCE_ROOT/$resourcePath")?.use { it.readBytes() }
            if (resourceBytes == null) {
                // No bundled copy in this jar: usable only if a prior extract exists.
                if (!target.exists()) return null
                // Skips only this file. The remaining resources are still checked.
                return@forEach
            }
            val desiredBytes = if (resourcePath == PROPERTIES_RESOURCE) {
                // The timeout is applied before comparing, so an unchanged properties file matches
                // and is not rewritten on every call.
                resourceBytes.decodeToString().withNetworkTimeout().encodeToByteArray()
            } else {
                resourceBytes
            }
            val needsWrite = !target.exists() || !target.readBytes().contentEquals(desiredBytes)
            if (needsWrite) {
                target.parentFile?.mkdirs()
                runCatching { target.writeBytes(desiredBytes) }
                    .onFailure {
                        // A failed write is tolerated only when a previous copy remains.
                        if (!target.exists()) return null
                    }
            }
        }
        // Written bytes carry no execute bit, so the Unix script must be marked runnable on every
        // call.
        if (!OsSupport.isWindows()) File(dir, gradlewName).setExecutable(true)
        return dir
    }

    /**
     * True once the wrapper has downloaded the Gradle distribution for
     * [GRADLE_VERSION] into the user Gradle home, i.e. `.../<anyHash>/gradle-<v>/bin/gradle[.bat]`.
     */
    fun isDistributionReady(): Boolean {
        val home = File(System.getProperty("user.home"), ".gradle/wrapper/dists/gradle-$GRADLE_VERSION-bin")
        val binName = if (OsSupport.isWindows()) "gradle.bat" else "gradle"
        // listFiles returns null when the directory is absent, which yields false. Any hash
        // directory with the script counts.
        return home.listFiles()?.any { hashDir ->
            File(hashDir, "gradle-$GRADLE_VERSION/bin/$binName").exists()
        } == true
    }

    /**
     * Provisions the bundled wrapper and downloads the pinned Gradle distribution
     * by running a build-free `gradle --version`. Returns success when the
     * distribution is in the user Gradle home.
     */
    suspend fun downloadDistribution(onProgress: (Int) -> Unit): Result<Unit> = withContext(Dispatchers.IO) {
        // Readiness is checked inside the lock, so a caller that waited while another download ran
        // sees the result and skips the wrapper.
        provisioningMutex.withLock {
            if (isDistributionReady()) {
                onProgress(100)
                Result.success(Unit)
            } else {
                runWrapper(onProgress)
            }
        }
    }

    /** Runs `gradlew --version` (no project required) and maps the outcome to [GradleSetupFailure]. */
    private suspend fun runWrapper(onProgress: (Int) -> Unit): Result<Unit> = coroutineScope {
        val startedAt = System.currentTimeMillis()
        val dir = ensureExtracted()
            ?: return@coroutineScope Result.failure(
                GradleProvisioningException(
                    kind = GradleSetupFailure.UNKNOWN,
                    exitCode = null,
                    output = "The bundled Gradle wrapper is missing from this build.",
                    attempt = null,
                    elapsedMillis = 0L,
                )
            )
        val wrapper = File(dir, gradlewName)
        val command = OsSupport.buildCommandLine(
            wrapper,
            listOf("--version", "--console=plain"),
        )
        // Stderr is merged so a single reader drains both streams and classification sees all
        // messages.
        val pb = ProcessBuilder(command).directory(dir).redirectErrorStream(true)
        // Make the extra tool directories visible on the wrapper's PATH.
        WorkerGradleBuildRunner.addExtraToolDirsToPath(pb)
        val proc = try {
            pb.start()
        } catch (e: Exception) {
            return@coroutineScope Result.failure(
                GradleProvisioningException(
                    kind = GradleSetupFailure.RUN,
                    exitCode = null,
                    output = "The Gradle wrapper could not start: ${e.message ?: e::class.simpleName}",
                    attempt = null,
                    elapsedMillis = System.currentTimeMillis() - startedAt,
                )
            )
        }
        // Published before the hook is installed so a shutdown during the run can find the
        // process.
        activeProcess = proc
        installShutdownHookOnce()
        // Read the pipe concurrently so process output cannot fill the OS buffer while
        // the coroutine is suspended in waitFor. Keep only a bounded tail for errors.
        val outputJob = async(Dispatchers.IO) { readWrapperOutput(proc, onProgress) }
        try {
            // runInterruptible lets coroutine cancellation interrupt the blocking waitFor.
            val code = runInterruptible(Dispatchers.IO) { proc.waitFor() }
            // The reader finishes once the process closes its output, so awaiting after exit
            // returns the complete tail.
            val captured = outputJob.await()
            if (code == 0) {
                onProgress(100)
                Result.success(Unit)
            } else {
                Result.failure(
                    GradleProvisioningException(
                        kind = GradleOutputClassifier.classify(
                            captured.output,
                            isDistributionReady(),
                        ),
                        exitCode = code,
                        output = captured.output,
                        attempt = null,
                        elapsedMillis = System.currentTimeMillis() - startedAt,
                    )
                )
            }
        } catch (cancellation: CancellationException) {
            // The whole tree is terminated because the wrapper starts a child Java process that
            // would outlive the script.
            WorkerGradleBuildRunner.terminateProcessTree(proc)
            outputJob.cancel()
            throw cancellation
        } finally {
            // Cleared on every path so the shutdown hook never kills a finished or unrelated
            // process.
            activeProcess = null
        }
    }

    private class WrapperOutput(val output: String, val exitCode: Int?)

    private fun readWrapperOutput(proc: Process, onProgress: (Int) -> Unit): WrapperOutput {
        val tail = StringBuilder()
        var detectedExitCode: Int? = null
        runCatching {
            proc.inputStream.bufferedReader().use { reader ->
                val digits = StringBuilder()
                while (true) {
                    val value = reader.read()
                    if (value == -1) break
                    val character = value.toChar()
                    tail.append(character)
                    // The tail is trimmed only after it passes twice the limit, so deletions are
                    // rare. At 48,001 characters it is cut back to the last 24,000.
                    if (tail.length > MAX_CAPTURED_CHARS * 2) {
                        tail.delete(0, tail.length - MAX_CAPTURED_CHARS)
                    }
                    when {
                        // Only digits immediately before '%' count as progress, and any other
                        // character resets them. "45%" reports 45, "150%" is clamped to 100, and
                        // "3.5%" reports 5.
                        character.isDigit() -> digits.append(character)
                        character == '%' && digits.isNotEmpty() -> {
                            digits.toString().toIntOrNull()
                                ?.coerceIn(0, 100)
                                ?.let { percent ->
                                    detectedExitCode = percent
                                    onProgress(percent)
                                }
                            digits.setLength(0)
                        }
                        else -> digits.setLength(0)
                    }
                }
            }
        }
        /**
         * Between trims the buffer can hold up to twice the limit, so only the final 24,000
         * characters are returned.
         */
        return WrapperOutput(
            output = tail.takeLast(MAX_CAPTURED_CHARS).toString(),
            exitCode = detectedExitCode,
        )
    }

    private fun installShutdownHookOnce() {
        // compareAndSet guarantees a single hook across concurrent and repeated runs.
        if (!shutdownHookInstalled.compareAndSet(false, true)) return
        // addShutdownHook throws if the JVM is already shutting down, and that case is ignored.
        runCatching {
            Runtime.getRuntime().addShutdownHook(
                Thread(
                    {
                        activeProcess?.let(WorkerGradleBuildRunner::terminateProcessTree)
                    },
                    "gradle-provisioning-cleanup",
                )
            )
        }
    }

    /**
     * Sets (or inserts) the wrapper's `networkTimeout` so a stalled distribution
     * download fails instead of hanging. Idempotent.
     */
    internal fun String.withNetworkTimeout(timeoutMs: Int = NETWORK_TIMEOUT_MS): String {
        val key = "networkTimeout="
        val replacement = "$key$timeoutMs"
        // Multiline mode anchors ^ and $ at each line, so every existing networkTimeout line is
        // replaced and other keys are left alone.
        val regex = Regex("(?m)^networkTimeout=.*$")
        return if (regex.containsMatchIn(this)) {
            regex.replace(this, replacement)
        } else {
            // Trailing line breaks are stripped first so the new key lands on its own line.
            // "a=1\r\n" becomes "a=1\nnetworkTimeout=180000\n".
            this.trimEnd('\r', '\n') + "\n$replacement\n"
        }
    }
}
