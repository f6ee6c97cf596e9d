package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.core.HostPlatform
import com.quameren.desktop.data.services.WorkerToolchain
import com.quameren.desktop.domain.models.builder.Workflow
import com.quameren.desktop.domain.usecases.builder.collectWorkerVersionUsages
import com.quameren.desktop.domain.usecases.builder.describeRemainingReferences
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.LoadedWorkerPlugin
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class WorkerDesignerViewModel(
    private val workerPluginManager: WorkerPluginManager,
    private val workerPluginPackageManager: WorkerPluginPackageManager,
    private val analyticsService: AnalyticsTracker,
    private val workflowsProvider: suspend () -> List<Workflow>,
    private val ioDispatcher: CoroutineDispatcher,
) : ViewModel() {

    private val _uiState = MutableStateFlow(WorkerDesignerUiState())

    /**
     * Builds the notice about workflows that reference the worker. If loading the workflows
     * fails, no workflows are assumed.
     */
    private suspend fun outdatedWorkflowsNotice(workerId: String, buildVersion: Int): String? {
        // Both a failing provider and a failing usage scan fall back to an empty list, so the
        // notice is still built from no references.
        val workflows = runCatching { collectWorkerVersionUsages(workflowsProvider(), workerId) }.getOrNull().orEmpty()
        return describeRemainingReferences(workflows, buildVersion)
    }

    private suspend fun recordBuildSuccess(plugin: GeneratedWorkerPlugin, buildVersion: Int, runningWorkerId: String?, startedAtMillis: Long) {
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_BUILD_COMPLETED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID.toPair(plugin.workerPluginId),
                AnalyticsKey.WORKER_PLUGIN_NAME.toPair(plugin.workerPluginName),
                AnalyticsKey.WORKER_VERSION.toPair(buildVersion),
                AnalyticsKey.DURATION_BUCKET.toPair(AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAtMillis)),
                AnalyticsKey.FIX_LOOP_COUNT_BUCKET.toPair(AnalyticsBuckets.bucket(0)),
            ),
        )
        // The fingerprint event is sent only when a plugin is loaded for runningWorkerId.
        workerPluginManager.getPlugin(runningWorkerId)?.let { loaded ->
            val readme = workerPluginPackageManager.readPackageReadme(plugin.workerPluginId)?.takeIf { it.isNotBlank() }
            analyticsService.track(
                AnalyticsEvent.WORKER_FINGERPRINT_CAPTURED,
                AnalyticsBuckets.pluginProperties(loaded, "ai_generated") + mapOf(
                    AnalyticsKey.TRIGGER.toPair("generated_worker_build"),
                ) + listOfNotNull(readme?.let { AnalyticsKey.WORKER_README.toPair(it) }),
            )
        }
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_INSTALLED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID.toPair(plugin.workerPluginId),
                AnalyticsKey.WORKER_PLUGIN_NAME.toPair(plugin.workerPluginName),
                AnalyticsKey.WORKER_DEFINITION_ID.toPair(runningWorkerId),
                AnalyticsKey.WORKER_CATEGORY.toPair(plugin.workerPluginId.substringAfterLast('.')),
                AnalyticsKey.WORKER_VERSION.toPair(buildVersion),
            ),
        )
    }

    private fun recordBuildFailure(
        plugin: GeneratedWorkerPlugin,
        buildVersion: Int,
        category: String,
        sanitizedMessage: String?,
        failedStage: String,
        startedAtMillis: Long,
        errorType: String? = null,
    ) {
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID.toPair(plugin.workerPluginId),
                AnalyticsKey.WORKER_PLUGIN_NAME.toPair(plugin.workerPluginName),
                AnalyticsKey.WORKER_VERSION.toPair(buildVersion),
                AnalyticsKey.ERROR_CATEGORY.toPair(category),
                AnalyticsKey.ERROR_TYPE.toPair(errorType),
                AnalyticsKey.ERROR_MESSAGE_SANITIZED.toPair(sanitizedMessage),
                AnalyticsKey.FAILED_STAGE.toPair(failedStage),
                AnalyticsKey.DURATION_BUCKET.toPair(AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAtMillis)),
            ),
        )
    }

    /**
     * Once both JDK and Gradle are ready, dismisses the setup dialog and starts the
     * build and install.
     */
    private fun checkAndAutoBuild() {
        val s = _uiState.value.buildSetupState
        val jdkReady = s.jdkStatus is JdkStatus.Installed
        // Gradle counts as ready when installed or freshly downloaded; the JDK must be Installed.
        val gradleReady = s.gradleStatus is GradleStatus.Installed || s.gradleStatus is GradleStatus.Downloaded
        if (jdkReady && gradleReady) {
            dismissSetupDialog()
            buildAndInstallPlugin()
        }
    }

    // ── JDK detection ────────────────────────────────────────────────────────────────────────────

    private suspend fun checkJdkStatus(): JdkStatus = withContext(ioDispatcher) {
        // The bundled toolchain is checked first; a Broken bundle is reported as an error and does
        // not fall back to JAVA_HOME or PATH.
        when (val toolchainStatus = WorkerToolchain.status()) {
            is WorkerToolchain.Status.Available ->
                JdkStatus.Installed(toolchainStatus.installed.javaVersion ?: "bundled", toolchainStatus.installed.javaHome.absolutePath)
            is WorkerToolchain.Status.Broken ->
                JdkStatus.Error(toolchainStatus.failure.message)
            // Without a bundle, JAVA_HOME is tried first, then whatever javac is on PATH.
            WorkerToolchain.Status.NotBundled -> {
                try {
                    val javaHome = System.getenv("JAVA_HOME")
                    if (javaHome != null) {
                        val javacFile = File(File(javaHome, "bin"), HostPlatform.executableName("javac"))
                        // If JAVA_HOME is set but has no javac under bin, detection falls through
                        // to the PATH lookup.
                        if (javacFile.exists()) {
                            val version = getJavaVersionFromExe(javacFile)
                            return@withContext jdkStatusForVersion(version, javaHome)
                        }
                    }
                    // Merging stderr into stdout means the version text is captured whichever
                    // stream javac writes it to.
                    val process = ProcessBuilder(HostPlatform.executableName("javac"), "-version")
                        .redirectErrorStream(true).start()
                    // Output is read fully before waiting, so a full pipe cannot block the child
                    // process.
                    val output = process.inputStream.bufferedReader().readText()
                    if (process.waitFor() == 0) {
                        val version = parseJdkVersionFromOutput(output)
                        // The location shown is this JVM's java.home, or "System PATH" when that
                        // property is unset.
                        jdkStatusForVersion(version, System.getProperty("java.home") ?: "System PATH")
                    } else JdkStatus.NotFound
                } catch (_: Exception) { JdkStatus.NotFound }
            }
        }
    }

    private fun getJavaVersionFromExe(javac: File): String {
        return try {
            val process = ProcessBuilder(javac.absolutePath, "-version").redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            // The exit code is ignored here; the version is parsed from whatever was printed.
            process.waitFor()
            parseJdkVersionFromOutput(output)
        } catch (_: Exception) {
            "unknown"
        }
    }

    private fun jdkStatusForVersion(version: String, location: String): JdkStatus {
        val major = parseJdkMajorVersion(version)
        return when {
            major == null -> JdkStatus.Error("JDK version could not be parsed at $location.")
            // A JDK with a major version of 17, for example, is reported as an error, not as
            // NotFound.
            major < 21 -> JdkStatus.Error("Found JDK $version at $location, but JDK 21+ is required.")
            else -> JdkStatus.Installed(version, location)
        }
    }
    // ── Gradle detection ─────────────────────────────────────────────────────────────────────────

    private suspend fun checkGradleStatus(): GradleStatus {
        return withContext(ioDispatcher) {
            checkGradleStatusWork()
        }
    }

    private fun getGradleVersionFromWrapper(): String {
        val wrapperProps = File(System.getProperty("user.dir"), "gradle/wrapper/gradle-wrapper.properties")
        // The wrapper file is looked up relative to the working directory; if it is missing, the
        // fixed default is used.
        if (!wrapperProps.exists()) return "8.14.3"
        val content = wrapperProps.readText()
        // Matches "gradle-8.14.3-bin.zip" as "8.14.3" and "gradle-8.10-all.zip" as "8.10"; no
        // match gives the default.
        val match = Regex("gradle-(\\d+\\.\\d+(?:\\.\\d+)?)-").find(content)
        return match?.groupValues?.get(1) ?: "8.14.3"
    }

    // ── Gradle download ──────────────────────────────────────────────────────────────────────────

    private suspend fun triggerGradleDownload(): DownloadResult = withContext(ioDispatcher) {
        downloadGradleWork()
    }
}
