package com.quameren.desktop.ui.screens.workerdesigner

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.quameren.desktop.analytics.AnalyticsBuckets
import com.quameren.desktop.analytics.AnalyticsEvent
import com.quameren.desktop.analytics.AnalyticsKey
import com.quameren.desktop.analytics.AnalyticsTracker
import com.quameren.desktop.data.services.WorkerToolchain
import com.quameren.desktop.workerplugins.loader.WorkerPluginManager
import com.quameren.desktop.workerplugins.models.WorkerPluginLoadResult
import com.quameren.desktop.workerplugins.packages.WorkerPluginPackageManager
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CancellationException
import kotlin.io.deleteRecursively
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Drives the build-and-install pipeline for the generated worker in the UI state, running at most
 * one build job at a time through buildJob.
 */
class WorkerDesignerViewModel(
    private val workerPluginManager: WorkerPluginManager,
    private val workerPluginPackageManager: WorkerPluginPackageManager,
    private val analyticsService: AnalyticsTracker
) : ViewModel() {

    private val _uiState = MutableStateFlow(WorkerDesignerUiState())
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO

    private val generatedWorkerSafetyValidator = GeneratedWorkerSafetyValidator()
    /**
     * Holds the most recent build; each new build cancels and replaces it.
     */
    private var buildJob: Job? = null

    /**
     * Build Gradle project + Install: full pipeline.
     * Validate code → check toolchain and JDK → export files → Gradle build → find JAR →
     * store the JAR as a package version → load via WorkerPluginManager.
     */
    fun buildAndInstallPlugin() {
        // With nothing generated yet, the call does nothing and tracks nothing.
        val plugin = _uiState.value.generatedWorkerPlugin ?: return
        if (refuseCatalogWorkerBuild(plugin.workerPluginId)) return
        // Taken before validation and the prechecks, so every duration bucket below covers the
        // whole pipeline from the click.
        val startedAt = System.currentTimeMillis()
        analyticsService.track(
            AnalyticsEvent.BUTTON_CLICKED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.BUTTON_ID to "build_and_install_generated_worker",
                AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName
            )
        )

        val validationReport = generatedWorkerSafetyValidator.validate(
            generatedCode = plugin.workerPluginCode,
            metadata = WorkerPluginCodeParser.parse(plugin.workerPluginCode)
        )
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_VALIDATION_COMPLETED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                AnalyticsKey.VALIDATION_STATUS to if (validationReport.hasBlockingIssues) "blocked" else "passed",
                AnalyticsKey.WARNING_COUNT_BUCKET to AnalyticsBuckets.bucket(validationReport.warnings.size),
                AnalyticsKey.BLOCKED to validationReport.hasBlockingIssues
            )
        )
        // Only blocking issues stop the build; warnings are counted for analytics but never
        // prevent it.
        if (validationReport.hasBlockingIssues) {
            val errorMsg = validationReport.toBuildErrorMessage()
            analyticsService.track(
                AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                builderAnalyticsProperties() + mapOf(
                    AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                    AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                    AnalyticsKey.ERROR_CATEGORY to "safety_validation",
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to errorMsg,
                    AnalyticsKey.FAILED_STAGE to "validate"
                )
            )
            _uiState.update { it.copy(buildState = BuildState.Error(errorMsg, errorMsg)) }
            return
        }
        // The checks run in order: safety validation, then the toolchain, then the JDK. A failure
        // returns an Error state directly, without ever passing through Building.
        val toolchainStatus = WorkerToolchain.status()
        if (toolchainStatus is WorkerToolchain.Status.Broken) {
            analyticsService.track(
                AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                builderAnalyticsProperties() + mapOf(
                    AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                    AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                    AnalyticsKey.ERROR_CATEGORY to "environment",
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to toolchainStatus.failure.toolsStatus.message,
                    AnalyticsKey.FAILED_STAGE to "toolchain",
                    AnalyticsKey.GRADLE_SOURCE to "bundled",
                    AnalyticsKey.TOOLCHAIN_FAILURE to toolchainStatus.failure.toolsStatus.code
                )
            )
            _uiState.update {
                it.copy(buildState = BuildState.Error(toolchainStatus.failure.summary, toolchainStatus.failure.summary))
            }
            return
        }

        // JDK precheck
        if (!isJdkAvailable()) {
            analyticsService.track(
                AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                builderAnalyticsProperties() + mapOf(
                    AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                    AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                    AnalyticsKey.ERROR_CATEGORY to "environment",
                    AnalyticsKey.ERROR_MESSAGE_SANITIZED to "JDK 21+ not available",
                    AnalyticsKey.FAILED_STAGE to "jdk_check"
                )
            )
            _uiState.update {
                it.copy(buildState = BuildState.Error("JDK 21+ required. Install from https://adoptium.net/ and ensure JAVA_HOME is set."))
            }
            return
        }

        // Building is set only once every precheck has passed and just before the job starts, so
        // the cancel handler can tell a build in progress from a finished one.
        _uiState.update { it.copy(buildState = BuildState.Building) }
        analyticsService.track(
            AnalyticsEvent.GENERATED_WORKER_BUILD_STARTED,
            builderAnalyticsProperties() + mapOf(
                AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                AnalyticsKey.JDK_DETECTED to true,
                AnalyticsKey.GRADLE_SOURCE to WorkerToolchain.statusLabel(toolchainStatus)
            )
        )
        // Cancelling the previous job makes its CancellationException handler delete that job's
        // temp directory.
        buildJob?.cancel()
        buildJob = viewModelScope.launch(ioDispatcher) {
            // Declared outside the try so the catch blocks can delete it. It stays null until the
            // temp directory exists, so a failure while creating the draft has nothing to clean
            // up.
            var tempDir: File? = null
            try {
                val buildChangelog = plugin.changelog.ifBlank { "Generated worker update" }
                // The draft version is created before Gradle runs, so a failed build can later be
                // marked against that version number.
                val createdVersion = workerPluginPackageManager.createDraftVersion(
                    workerPluginId = plugin.workerPluginId,
                    workerPluginName = plugin.workerPluginName,
                    workerPluginCode = plugin.workerPluginCode,
                    buildGradleCode = plugin.buildGradleCode,
                    changelog = buildChangelog,
                    versionNumber = plugin.versionNumber,
                    readme = plugin.readme
                )
                // The package manager may assign its own version number and changelog. From here
                // on, currentPlugin is used instead of plugin so every record refers to the
                // created version.
                val currentPlugin = plugin.copy(
                    versionNumber = createdVersion.versionNumber,
                    changelog = createdVersion.changelog
                )
                val selectedVersionLabel = createdVersion.versionLabel
                // UI state changes from inside the IO job are always switched to Main.
                withContext(Dispatchers.Main) {
                    showDraftVersion(currentPlugin)
                }

                val buildDir = Files.createTempDirectory("examplecorp-worker-build").toFile()
                tempDir = buildDir
                val workerProjectDir = File(buildDir, "plugin")

                // Export generated files to temp directory
                exportToDirectory(currentPlugin, workerProjectDir, selectedVersionLabel)

                // Copy Gradle wrapper
                copyGradleWrapper(workerProjectDir)

                // Run Gradle build
                val buildResult = runGradleBuild(workerProjectDir)

                if (!buildResult.success) {
                    // A non-null toolchainFailure means the environment broke rather than the
                    // code, and it decides the error category and the failed stage.
                    val toolchainFailure = buildResult.toolchainFailure
                    analyticsService.track(
                        AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                        builderAnalyticsProperties() + mapOf(
                            AnalyticsKey.WORKER_PLUGIN_ID to currentPlugin.workerPluginId,
                            AnalyticsKey.WORKER_PLUGIN_NAME to currentPlugin.workerPluginName,
                            AnalyticsKey.WORKER_VERSION to createdVersion.versionNumber,
                            AnalyticsKey.ERROR_CATEGORY to if (toolchainFailure != null) "environment" else "gradle",
                            AnalyticsKey.ERROR_MESSAGE_SANITIZED to (toolchainFailure?.message ?: buildResult.error),
                            AnalyticsKey.FAILED_STAGE to if (toolchainFailure != null) "toolchain" else "gradle_build",
                            AnalyticsKey.GRADLE_SOURCE to buildResult.gradleSource,
                            AnalyticsKey.TOOLCHAIN_FAILURE to toolchainFailure?.code,
                            AnalyticsKey.DURATION_BUCKET to AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)
                        )
                    )
                    // Toolchain messages are shown whole, and Gradle output is cut to 200
                    // characters. For example, a 450-character error shows its first 200
                    // characters followed by "...". The full text is still stored by
                    // markVersionBuildFailed.
                    val errorMsg = if (toolchainFailure != null) {
                        buildResult.error
                    } else if (buildResult.error.length > 200) {
                        "Gradle build failed:\n${buildResult.error.take(200)}..."
                    } else {
                        buildResult.error
                    }
                    withContext(Dispatchers.Main) {
                        showBuildError(errorMsg, buildResult)
                    }
                    workerPluginPackageManager.markVersionBuildFailed(
                        workerPluginId = currentPlugin.workerPluginId,
                        versionNumber = createdVersion.versionNumber,
                        error = buildResult.error
                    )
                    // Refreshed so the version list shows the failed state that was just recorded.
                    refreshSelectedPluginVersions(currentPlugin.workerPluginId)
                    // The early return skips the cleanup at the end of the try, so the directory
                    // is deleted here.
                    buildDir.deleteRecursively()
                    return@launch
                }

                // Find built JAR
                val libsDir = File(workerProjectDir, "build/libs")
                // listFiles returns null when build/libs is missing, which ends in the JAR-missing
                // path. Sources jars are excluded. The order of listFiles is not defined, so if
                // several jars match, any one of them may be taken.
                val jarFile = libsDir.listFiles { f -> f.extension == "jar" && !f.name.contains("sources") }
                    ?.firstOrNull()

                if (jarFile == null) {
                    analyticsService.track(
                        AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                        builderAnalyticsProperties() + mapOf(
                            AnalyticsKey.WORKER_PLUGIN_ID to currentPlugin.workerPluginId,
                            AnalyticsKey.WORKER_PLUGIN_NAME to currentPlugin.workerPluginName,
                            AnalyticsKey.WORKER_VERSION to createdVersion.versionNumber,
                            AnalyticsKey.ERROR_CATEGORY to "packaging",
                            AnalyticsKey.ERROR_MESSAGE_SANITIZED to "JAR not found after build",
                            AnalyticsKey.FAILED_STAGE to "find_jar",
                            AnalyticsKey.DURATION_BUCKET to AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)
                        )
                    )
                    withContext(Dispatchers.Main) {
                        showJarMissing()
                    }
                    buildDir.deleteRecursively()
                    return@launch
                }

                // This runs while jarFile still exists in the temp directory, before the deletion
                // after loading.
                workerPluginPackageManager.addBuiltJar(
                    workerPluginId = currentPlugin.workerPluginId,
                    workerPluginName = currentPlugin.workerPluginName,
                    versionNumber = createdVersion.versionNumber,
                    builtJarFile = jarFile,
                    workerPluginCode = currentPlugin.workerPluginCode,
                    buildGradleCode = currentPlugin.buildGradleCode,
                    changelog = currentPlugin.changelog.ifBlank { "Built $selectedVersionLabel" },
                    buildOutput = buildResult.output,
                    readme = currentPlugin.readme
                )
                refreshSelectedPluginVersions(currentPlugin.workerPluginId)
                // Worked out against the new version number before the package is swapped in.
                val outdatedNotice = outdatedWorkflowsNotice(
                    workerPluginId = currentPlugin.workerPluginId,
                    currentVersionNumber = createdVersion.versionNumber
                )

                // Load the new version in place of the currently loaded package.
                when (val loadResult = workerPluginManager.replacePackageVersion(
                    workerPluginId = currentPlugin.workerPluginId,
                    versionNumber = createdVersion.versionNumber
                )) {
                    is WorkerPluginLoadResult.Success -> {
                        // AlreadyLoaded is recorded as a success just like Success. Only the id
                        // source and the message shown differ.
                        recordBuildSuccess(
                            plugin = currentPlugin,
                            versionNumber = createdVersion.versionNumber,
                            workerPluginId = loadResult.workerPlugin.workerPluginId,
                            startedAt = startedAt
                        )
                        withContext(Dispatchers.Main) {
                            showBuildInstalled(
                                plugin = currentPlugin,
                                versionLabel = selectedVersionLabel,
                                outdatedNotice = outdatedNotice
                            )
                        }
                    }
                    is WorkerPluginLoadResult.AlreadyLoaded -> {
                        recordBuildSuccess(
                            plugin = currentPlugin,
                            versionNumber = createdVersion.versionNumber,
                            workerPluginId = loadResult.workerPluginId,
                            startedAt = startedAt
                        )
                        withContext(Dispatchers.Main) {
                            showBuildAlreadyLoaded(
                                plugin = currentPlugin,
                                versionLabel = selectedVersionLabel,
                                outdatedNotice = outdatedNotice
                            )
                        }
                    }
                    is WorkerPluginLoadResult.Failure -> {
                        recordBuildFailure(
                            plugin = currentPlugin,
                            versionNumber = createdVersion.versionNumber,
                            stage = "install",
                            message = loadResult.message,
                            phase = "load_package",
                            startedAt = startedAt,
                            errorType = loadResult.error::class.simpleName
                        )
                        withContext(Dispatchers.Main) {
                            showLoadFailure(loadResult)
                        }
                    }
                    is WorkerPluginLoadResult.IncompatibleSdk -> {
                        // The same text goes to analytics and to the user.
                        val message = "SDK version mismatch: plugin requires ${loadResult.requiredSdk}, app has ${loadResult.currentSdk}"
                        recordBuildFailure(
                            plugin = currentPlugin,
                            versionNumber = createdVersion.versionNumber,
                            stage = "sdk_incompatible",
                            message = message,
                            phase = "load_package",
                            startedAt = startedAt
                        )
                        withContext(Dispatchers.Main) {
                            showSdkMismatch(message)
                        }
                    }
                }
                // Reached after every load outcome, including Failure and IncompatibleSdk, so the
                // temp directory is removed either way.
                buildDir.deleteRecursively()
            } catch (e: CancellationException) {
                // This must stay before the general Exception catch. CancellationException is
                // itself an Exception, so the general catch would otherwise swallow cancellation
                // and try to switch to Main in a cancelled coroutine.
                tempDir?.deleteRecursively()
                analyticsService.track(
                    AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                    builderAnalyticsProperties() + mapOf(
                        AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                        AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                        AnalyticsKey.ERROR_CATEGORY to "cancelled",
                        AnalyticsKey.ERROR_TYPE to e::class.simpleName,
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED to "Builder build cancelled",
                        AnalyticsKey.FAILED_STAGE to "gradle_build",
                        AnalyticsKey.DURATION_BUCKET to AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)
                    )
                )
                _uiState.update {
                    // The state returns to Idle only if it still shows Building, so an Error or
                    // result already shown is kept.
                    if (it.buildState is BuildState.Building) it.copy(buildState = BuildState.Idle) else it
                }
                // Rethrown so the coroutine ends as cancelled instead of completing normally.
                throw e
            } catch (e: Exception) {
                // Covers failures at any stage, including draft creation and storing the JAR, and
                // removes the temp directory when one was created.
                tempDir?.deleteRecursively()
                analyticsService.track(
                    AnalyticsEvent.GENERATED_WORKER_BUILD_FAILED,
                    builderAnalyticsProperties() + mapOf(
                        AnalyticsKey.WORKER_PLUGIN_ID to plugin.workerPluginId,
                        AnalyticsKey.WORKER_PLUGIN_NAME to plugin.workerPluginName,
                        AnalyticsKey.ERROR_CATEGORY to "runtime",
                        AnalyticsKey.ERROR_TYPE to e::class.simpleName,
                        AnalyticsKey.ERROR_MESSAGE_SANITIZED to e.message,
                        AnalyticsKey.FAILED_STAGE to "build_install",
                        AnalyticsKey.DURATION_BUCKET to AnalyticsBuckets.bucket(System.currentTimeMillis() - startedAt)
                    )
                )
                withContext(Dispatchers.Main) {
                    showUnexpectedError(e)
                }
            }
        }
    }
}
