package com.quameren.desktop.data.services

import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.core.AppPaths
import com.quameren.desktop.core.HostPlatform
import io.github.oshai.kotlinlogging.KotlinLogging
import java.io.File
import java.io.FileInputStream
import java.util.Properties

/**
 * Locates the Gradle toolchain (JDK, Gradle distribution and repository archive) that ships
 * with the desktop app and builds the commands that launch it.
 */
object WorkerToolchain {

    /**
     * Toolchain status, computed once and cached. Broken = the toolchain folder is present but
     * unusable (no JDK, damaged toolchain.properties, missing files), or the packaged app has no
     * toolchain folder.
     */
    sealed interface Status {
        /** No toolchain folder and not a packaged app: development run. */
        data object NotBundled : Status
        data class Available(val installed: Installed) : Status
        data class Broken(val failure: ToolchainIOException) : Status
    }

    /**
     * Data-class equality is what cachedUnpack compares, so every field takes part in the cache
     * key.
     */
    data class Installed(
        val javaHome: File,
        val gradleHome: File,
        val gradleVersion: String,
        val initScript: File,
        val repositoryArchive: ArchiveUnpacker.Archive,
    ) {
        /**
         * These are recomputed on every access. javaVersion re-reads the release file each time.
         */
        val javaExecutable: File get() = javaExecutable(javaHome)
        val gradleCliJar: File get() = gradleCliJar(gradleHome, gradleVersion)
        val agentJar: File get() = agentJar(gradleHome, gradleVersion)
        val javaVersion: String? get() = readJavaVersion(javaHome)
    }

    /**
     * Same toolchain as Installed, but with the repository directory that the archive was unpacked
     * into.
     */
    data class Bundled(
        val javaHome: File,
        val gradleHome: File,
        val gradleVersion: String,
        val repository: File,
        val initScript: File,
    ) {
        val javaExecutable: File get() = javaExecutable(javaHome)
        val gradleCliJar: File get() = gradleCliJar(gradleHome, gradleVersion)
        val agentJar: File get() = agentJar(gradleHome, gradleVersion)
    }

    private val logger = KotlinLogging.logger {}

    /**
     * Not locked: two threads may both resolve, and the last write wins. A Broken result is cached
     * as well and is not checked again in this process.
     */
    @Volatile private var cachedStatus: Status? = null

    fun status(): Status {
        cachedStatus?.let { return it }
        val dir = workerToolchainDir()
        val javaHome = File(System.getProperty("java.home").orEmpty())
        val resolved = resolveStatus(dir, javaHome, isPackaged())
        if (resolved is Status.Broken) {
            logger.warn { "Worker build toolchain unusable: ${resolved.failure.message}" }
        }
        cachedStatus = resolved
        return resolved
    }

    /**
     * Null both for NotBundled and for Broken.
     */
    fun getInstalled(): Installed? = (status() as? Status.Available)?.installed

    /** Metrics label for the status: "wrapper" when not bundled, otherwise "bundled". */
    fun statusLabel(status: Status): String =
        if (status is Status.NotBundled) "wrapper" else "bundled"

    /** True when running from a jpackage-built distribution. */
    fun isPackaged(): Boolean = System.getProperty("jpackage.app-version") != null

    fun resolveStatus(dir: File?, javaHome: File, packaged: Boolean): Status {
        val metadata = dir?.resolve("toolchain.properties")
        // The presence of toolchain.properties alone decides between the bundled path and
        // NotBundled/packaged.
        if (dir != null && metadata != null && metadata.isFile()) {
            // Checked before the properties are read, so a missing javac reports NO_JDK even when
            // the metadata is also damaged.
            if (!isJdkHome(javaHome)) {
                return Status.Broken(
                    ToolchainIOException(
                        WorkerToolsStatus.NO_JDK,
                        "no javac next to java in ${javaHome.absolutePath}",
                    ),
                )
            }
            val props =
                runCatching { Properties().apply { FileInputStream(metadata).use { load(it) } } }
                    .getOrElse {
                        return Status.Broken(
                            ToolchainIOException(
                                WorkerToolsStatus.DAMAGED,
                                "toolchain.properties cannot be read",
                            )
                        )
                    }
            val gradleVersion = props.prop("gradleVersion")
            val repositoryArchive = props.prop("repositoryArchive")
            val repositorySha256 = props.prop("repositorySha256")
            // Non-numeric counts turn into null here and are reported as incomplete rather than
            // throwing.
            val repositoryFiles = props.prop("repositoryFiles")?.toIntOrNull()
            val repositoryBytes = props.prop("repositoryBytes")?.toLongOrNull()
            if (
                gradleVersion == null ||
                    repositoryArchive == null ||
                    repositorySha256 == null ||
                    repositoryFiles == null ||
                    repositoryBytes == null
            ) {
                return Status.Broken(
                    ToolchainIOException(
                        WorkerToolsStatus.DAMAGED,
                        "toolchain.properties is incomplete",
                    ),
                )
            }
            val installed =
                Installed(
                    javaHome = javaHome,
                    gradleHome = dir.resolve("gradle"),
                    gradleVersion = gradleVersion,
                    initScript = dir.resolve("bundled-repository.init.gradle"),
                    repositoryArchive =
                        ArchiveUnpacker.Archive(
                            file = dir.resolve(repositoryArchive),
                            sha256 = repositorySha256,
                            fileCount = repositoryFiles,
                            totalBytes = repositoryBytes,
                        ),
                )
            // Every payload file must be present; a partial toolchain is Broken, not Available.
            val missing =
                listOf(
                        installed.gradleCliJar,
                        installed.agentJar,
                        installed.initScript,
                        installed.repositoryArchive.file,
                    )
                    .filter { !it.isFile() }
            // Paths are shown relative to the toolchain folder with forward slashes, e.g.
            // "gradle/lib/agents/gradle-instrumentation-agent-8.5.jar".
            if (missing.isNotEmpty()) {
                return Status.Broken(
                    ToolchainIOException(
                        WorkerToolsStatus.MISSING,
                        "missing: ${missing.joinToString { it.relativeTo(dir).invariantSeparatorsPath }}",
                    ),
                )
            }
            return Status.Available(installed)
        } else if (packaged) {
            return Status.Broken(
                ToolchainIOException(
                    WorkerToolsStatus.MISSING,
                    "the app resources have no toolchain folder",
                )
            )
        }
        return Status.NotBundled
    }

    /**
     * A blank or whitespace-only value counts as missing.
     */
    private fun Properties.prop(key: String): String? = getProperty(key)?.trim()?.takeIf { it.isNotEmpty() }

    private fun javaExecutable(javaHome: File): File =
        javaHome.resolve("bin").resolve(HostPlatform.executableName("java"))

    private fun gradleCliJar(gradleHome: File, version: String): File =
        gradleHome.resolve("lib").resolve("gradle-gradle-cli-main-$version.jar")

    private fun agentJar(gradleHome: File, version: String): File =
        gradleHome.resolve("lib").resolve("agents").resolve("gradle-instrumentation-agent-$version.jar")

    /** A JDK home has both the launcher and the compiler in its bin directory. */
    fun isJdkHome(javaHome: File): Boolean {
        val bin = javaHome.resolve("bin")
        return bin.resolve(HostPlatform.executableName("java")).isFile() &&
            bin.resolve(HostPlatform.executableName("javac")).isFile()
    }

    /** Latest successful unpack, keyed by the [Installed] it came from. */
    @Volatile private var cachedUnpackResult: Pair<Installed, Bundled>? = null

    /**
     * Unpacks the bundled repository once per install and returns the [Bundled] view.
     * [unpackDirectory] defaults to [AppPaths.unpackRoot]. Throws [ToolchainIOException] on failure.
     */
    fun unpack(
        installed: Installed,
        unpackDirectory: File = AppPaths.unpackRoot(),
    ): Bundled {
        // Fast path without the lock. A hit needs the same Installed and an unpack marker still on
        // disk, so a deleted repository directory is unpacked again.
        cachedUnpack(installed)?.let { return it }
        return synchronized(this) {
            // Checked again under the lock, because another thread may have finished the unpack
            // while this one waited. The `return` leaves unpack directly, since synchronized is
            // inline.
            cachedUnpack(installed)?.let { return it }
            val startMs = System.currentTimeMillis()
            val unpackResult =
                try {
                    ArchiveUnpacker(unpackDirectory).unpack(installed.repositoryArchive)
                } catch (exception: ToolchainIOException) {
                    logger.warn(exception) { "Worker build toolchain could not be prepared" }
                    val failureDurationMs = System.currentTimeMillis() - startMs
                    // File.length() gives 0 when the archive is gone, so a failure report still
                    // has a size.
                    val failedSizeBytes = installed.repositoryArchive.file.length()
                    reportUnpack(
                        UnpackReport(
                            durationMs = failureDurationMs,
                            archiveBytes = failedSizeBytes,
                            failure = exception.toolsStatus,
                            errorType = exception.cause?.let { it::class.simpleName },
                        )
                    )
                    // Rethrown after reporting. Nothing is cached on failure, so the next call
                    // tries the unpack again.
                    throw exception
                }
            // Metrics are sent only when this call actually unpacked. Reusing an earlier unpack
            // reports nothing.
            if (unpackResult.unpacked) {
                val durationMs = System.currentTimeMillis() - startMs
                logger.info {
                    "Worker build toolchain repository unpacked in $durationMs ms into ${unpackResult.directory}"
                }
                reportUnpack(
                    UnpackReport(
                        durationMs = durationMs,
                        archiveBytes = installed.repositoryArchive.file.length(),
                    )
                )
            }
            val bundled =
                Bundled(
                    javaHome = installed.javaHome,
                    gradleHome = installed.gradleHome,
                    gradleVersion = installed.gradleVersion,
                    repository = unpackResult.directory,
                    initScript = installed.initScript,
                )
            // Stored as a pair so a later call with a different Installed does not match this
            // result.
            cachedUnpackResult = installed to bundled
            bundled
        }
    }

    /**
     * Returns the cached [Bundled] only when it still corresponds to [installed] and its
     * repository directory still has the unpack marker.
     */
    private fun cachedUnpack(installed: Installed): Bundled? =
        cachedUnpackResult?.takeIf { (cachedInstalled, bundled) ->
            cachedInstalled == installed && bundled.repository.resolve(".ipek-unpacked").isFile()
        }?.second

    /**
     * Registers the analytics tracker for worker-toolchain unpack metrics.
     * A later call replaces the earlier one.
     */
    fun registerAnalytics(tracker: AnalyticsTracker) {
        // The closure keeps the tracker, so the tracker passed most recently receives all later
        // reports.
        analyticsListener = { report -> sendUnpackMetrics(tracker, report) }
    }

    /** Timings and outcome only - never toolchain paths or file lists. */
    data class UnpackReport(
        val durationMs: Long,
        val archiveBytes: Long,
        val failure: WorkerToolsStatus? = null,
        val errorType: String? = null,
    )

    /** Receives [UnpackReport]s; set by [registerAnalytics], null until then. */
    @Volatile private var analyticsListener: ((UnpackReport) -> Unit)? = null

    /** Exceptions thrown by the listener are swallowed. */
    private fun reportUnpack(report: UnpackReport) {
        // Listener errors are dropped so analytics can never fail an unpack or replace the
        // exception being rethrown.
        runCatching { analyticsListener?.invoke(report) }
    }

    /** Sends the completed or failed unpack event with bucketed duration and size. */
    private fun sendUnpackMetrics(tracker: AnalyticsTracker, report: UnpackReport) {
        val event =
            if (report.failure == null) {
                AnalyticsEvent.WORKER_TOOLCHAIN_UNPACK_COMPLETED
            } else {
                AnalyticsEvent.WORKER_TOOLCHAIN_UNPACK_FAILED
            }
        tracker.track(
            event,
            mapOf(
                AnalyticsKey.DURATION_BUCKET.to(AnalyticsBuckets.durationBucket(report.durationMs)),
                AnalyticsKey.FILE_SIZE_BUCKET.to(AnalyticsBuckets.fileSizeBucket(report.archiveBytes)),
                // Failure-only props are null on success.
                AnalyticsKey.TOOLCHAIN_FAILURE.to(report.failure?.code),
                AnalyticsKey.ERROR_TYPE.to(report.errorType),
            ),
        )
    }

    /**
     * Builds the Gradle launch command for the bundled toolchain: the Java launcher command,
     * the bundled init script and repository location, then [args].
     */
    fun buildGradleArgs(
        bundled: Bundled,
        args: List<String>,
        gradleUserHome: File = AppPaths.gradleUserHome(),
    ): List<String> =
        buildJavaCommand(bundled.javaExecutable, bundled.agentJar, bundled.gradleCliJar, gradleUserHome) +
            listOf(
                "--init-script",
                bundled.initScript.absolutePath,
                // The init script reads the repository location from this property.
                "-Pipek.bundledRepository=${bundled.repository.absolutePath}",
            ) +
            args

    /** `--stop` with the same user home, JVM options and agent. */
    fun buildStopArgs(installed: Installed, gradleUserHome: File): List<String> =
        buildJavaCommand(
            installed.javaExecutable,
            installed.agentJar,
            installed.gradleCliJar,
            gradleUserHome,
        ) + listOf("--stop", "--quiet")

    /**
     * JVM options must come before -jar. Everything after the jar path goes to the Gradle CLI.
     */
    private fun buildJavaCommand(
        javaExecutable: File,
        agentJar: File,
        gradleCliJar: File,
        gradleUserHome: File,
    ): List<String> = listOf(
        javaExecutable.absolutePath,
        "-Xmx64m",
        "-Xms64m",
        "-javaagent:${agentJar.absolutePath}",
        "-Dorg.gradle.appname=gradle",
        "-jar",
        gradleCliJar.absolutePath,
        "--gradle-user-home",
        gradleUserHome.absolutePath,
    )

    /** Points JAVA_HOME at [javaHome] and puts its bin directory first on PATH. */
    fun configureEnvironment(builder: ProcessBuilder, javaHome: File) {
        val environment = builder.environment()
        // Replace every pre-existing JAVA_HOME spelling (names are case-insensitive on Windows)
        // before pinning the bundled one, so no stale variant survives to redirect the launcher.
        environment.keys.filter { it.equals("JAVA_HOME", ignoreCase = true) }.forEach { environment.remove(it) }
        environment["JAVA_HOME"] = javaHome.absolutePath
        // Reuses the existing spelling of the PATH key (e.g. "Path" on Windows), so that no second
        // PATH variable is added.
        val pathKey = environment.keys.firstOrNull { it.equals("PATH", ignoreCase = true) } ?: "PATH"
        val pathValue = environment[pathKey]
        // An empty PATH is filtered out to avoid a trailing separator. For example, "/opt/jdk/bin"
        // plus "/usr/bin" gives "/opt/jdk/bin:/usr/bin" on Unix.
        environment[pathKey] =
            listOf(javaHome.resolve("bin").absolutePath, pathValue.orEmpty())
                .filter { it.isNotBlank() }
                .joinToString(File.pathSeparator)
    }

    /** `ipek.workerToolchainDir` system property, else `toolchain` under [AppPaths.dataDirectory]. */
    private fun workerToolchainDir(): File? =
        System.getProperty("ipek.workerToolchainDir")
            ?.trim()
            ?.takeIf { it.isNotEmpty() }
            ?.let(::File)
            ?: AppPaths.dataDirectory()?.resolve("toolchain")

    /**
     * Reads `JAVA_VERSION` from the runtime's `release` file.
     * Returns null when the file is absent or has no such entry.
     */
    private fun readJavaVersion(javaHome: File): String? {
        // useLines closes the file once the first match is found.
        val releaseLine = javaHome.resolve("release").takeIf { it.isFile }?.let { releaseFile ->
            releaseFile.useLines { lines -> lines.firstOrNull { it.startsWith("JAVA_VERSION=") } }
        }
        // A line such as JAVA_VERSION="17.0.2" yields 17.0.2.
        return releaseLine?.substringAfter('=')?.trim('"')
    }
}
