/*
 * Compiles a single-file Kotlin dashboard in a throwaway Gradle project and turns the result into
 * a candidate build. buildDashboard validates the source and copies the bundled wrapper into a
 * temporary directory. It writes the settings, the build script and Dashboard.kt there, runs the
 * compile runner under a three-minute limit, and checks the class files and the jar. It then
 * builds a manifest from the declaration, copies the jar to a separate candidate file and loads
 * it. Ordinary dashboards render every declared page into previewDir, while data dashboards get
 * their script and stylesheet checked and a data bundle loaded. The working directory is removed
 * on every exit, but the candidate file is deleted only when a later step fails.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.core.HostPlatform
import com.quameren.desktop.data.services.DashboardSdkProvider
import com.quameren.desktop.data.services.GradleWrapperProvider
import com.quameren.desktop.datastore.ProjectDbStore
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildResult
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildRunner
import com.quameren.dashboard.sdk.ViewState
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * SDK and wrapper extraction, the Gradle run, temp directory creation, the clock and the data
 * service are all constructor parameters with production defaults, so each can be replaced.
 */
class DashboardBuilder(
    private val bundledSdkProvider: () -> File? = { DashboardSdkProvider.ensureExtracted() },
    private val wrapperProvider: () -> File? = { GradleWrapperProvider.ensureExtracted() },
    private val compileRunner: suspend (File) -> WorkerGradleBuildResult = { projectDir ->
        WorkerGradleBuildRunner.run(projectDir, listOf("shadowJar", "-q"))
    },
    private val tempDirProvider: () -> File = { Files.createTempDirectory("ipek-dashboard-build-").toFile() },
    private val nowMillis: () -> Long = { System.currentTimeMillis() },
    private val dataDashboardDataService: DashboardDataService = DashboardDataService(),
) {
    /**
     * Compiles a dashboard into a JAR staged in a temporary candidate file and renders its pages.
     * The generated build script is recorded on the project before compilation.
     *
     * @param project the project whose Dashboard.kt should be compiled
     * @param previewDir the directory for preview output
     * @param dataStore the store handed to the renderer or the data service
     * @param renderer the renderer used for page previews
     * @return a staged candidate with trusted manifest, page outputs and build log
     */
    suspend fun buildDashboard(
        project: DashboardStore,
        previewDir: File,
        dataStore: ProjectDbStore,
        renderer: DashboardRenderer,
    ): DashboardCandidateBuild = withContext(Dispatchers.IO) {
        val source = project.loadSource()
        // A blank source fails here, before any extraction or temporary directory exists, so there
        // is nothing to clean up.
        require(source.source.isNotBlank()) { "Dashboard.kt is empty." }
        // These checks, including the scan for extra .kt files, run before workDir is created, and
        // their exceptions propagate unwrapped rather than as DashboardCssException.
        CredentialGuard.requireNoSecrets(source.source)
        DashboardStore.validateDeclaration(source.declaration)
        rejectAdditionalKotlinSources(project)
        val sdk = bundledSdkProvider()
            ?: throw IllegalArgumentException(
                "The bundled dashboard SDK is unavailable. Reinstall or rebuild Ipek.",
            )
        // A directory or a zero-length file is rejected as the SDK.
        require(sdk.isFile && sdk.length() > 0L) { "The bundled dashboard SDK is invalid." }
        val wrapper = wrapperProvider()
            ?: throw IllegalArgumentException(
                "The bundled Gradle wrapper is unavailable. Open Settings and repair build dependencies.",
            )
        // Created outside the try so that the finally below deletes it on every exit path.
        val workDir = tempDirProvider()
        try {
            try {
                // Any setup exception, including the require failures inside writeProjectFiles, is
                // wrapped with reason wrapper_setup and its stack trace as the log.
                writeProjectFiles(workDir, wrapper, sdk, source)
            } catch (error: Exception) {
                throw DashboardCssException(
                    "Dashboard build setup failed. Repair build dependencies and retry.",
                    error.stackTraceToString(),
                    reason = "wrapper_setup",
                )
            }

            // Recorded before compiling, so the script is stored even when compilation fails or
            // times out; buildScript gives the same text for the same inputs, so this matches the
            // file written above.
            project.recordBuildScript(buildScript(sdk, source.declaration))

            val result = try {
                // 180_000 ms is three minutes; withTimeout cancels the runner and throws
                // TimeoutCancellationException, which becomes a build_timeout error.
                withTimeout(180_000L) {
                    compileRunner(workDir)
                }
            } catch (timeout: TimeoutCancellationException) {
                throw DashboardCssException(
                    "Dashboard compilation timed out. Read get_dashboard_build_status for diagnostics.",
                    timeout.stackTraceToString(),
                    reason = "build_timeout",
                )
            }
            // A newline is inserted only when both parts are present: output "A" with error "B"
            // gives "A\nB", while empty output with error "B" gives just "B".
            val log = buildString {
                append(result.output)
                if (result.error.isNotBlank()) {
                    if (isNotEmpty()) append('\n')
                    append(result.error)
                }
            }
            // A toolchain failure is reported ahead of the success flag and uses the runner's
            // error text as the message.
            result.toolchainFailure?.let { failure ->
                throw DashboardCssException(result.error, log, reason = "toolchain")
            }
            // The runner's failureStage, when present, replaces the default reason compile.
            if (!result.success) {
                throw DashboardCssException(
                    "Dashboard compilation failed. Read get_dashboard_build_status for compiler diagnostics.",
                    log,
                    reason = result.failureStage ?: "compile",
                )
            }

            // Class files are checked after a successful compile and before the jar is hashed or
            // loaded.
            BytecodeBoundaryChecker.verifyClassFiles(
                workDir.resolve("build/classes/kotlin/main"),
            )

            val jar = workDir.resolve("build/libs/ipek-dashboard.jar")
            // The artifact must be non-empty and at most 32 MiB.
            require(jar.isFile && jar.length() in 1L..33_554_432L) {
                "Dashboard build artifact is missing or exceeds the 32 MiB limit."
            }
            val decl = source.declaration
            // The capability fields are also condensed into capabilityHash, so changing any of
            // them changes that hash.
            val unsigned = DashboardTrustedManifest(
                dashboardId = project.dashboardId,
                entryClass = decl.entryClass,
                sourceHash = source.sourceRevision,
                jarHash = DashboardStore.jarHashOf(jar.readBytes()),
                artifactHash = "",
                capabilityHash = DashboardStore.capabilityHashOf(
                    decl.runsWorkflows, decl.networkHosts, decl.evidenceLinkHosts, decl.datastoreWrite,
                ),
                dependencies = decl.dependencies,
                pages = decl.pages,
                runsWorkflows = decl.runsWorkflows,
                networkHosts = decl.networkHosts,
                evidenceLinkHosts = decl.evidenceLinkHosts,
                datastoreWrite = decl.datastoreWrite,
                parameters = decl.parameters,
                builtAt = nowMillis(),
                publication = decl.publication,
                model = decl.model,
                runtimeContract = if (decl.isDataDashboard) 2 else null,
            )
            // The artifact hash is computed over the manifest while its artifactHash field is
            // still blank, and the result is written into a copy.
            val manifest = unsigned.copy(artifactHash = DashboardStore.expectedArtifactHash(unsigned))
            // The jar is copied out because the finally block deletes workDir. On success the
            // returned candidate keeps the staged file, and the catch deletes it on any failure.
            val staged = Files.createTempFile("ipek-dashboard-candidate-", ".jar").toFile()
            try {
                jar.copyTo(staged, overwrite = true)
                if (manifest.isDataDashboard) {
                    return@withContext buildDataDashboard(
                        project = project,
                        previewDir = previewDir,
                        dataStore = dataStore,
                        manifest = manifest,
                        staged = staged,
                        log = log,
                    )
                }
                // The staged copy, not the build output, is loaded, and use closes the view
                // whether rendering succeeds or throws.
                DashboardLoader.load(manifest, staged, project).use { view ->
                    val createdModel = view.createView(validateRequired = false)
                    // This first view serves only the declaration comparison, and a mismatch
                    // aborts with reason model_mismatch.
                    DashboardSourceChecker.declarationMismatch(
                        createdModel,
                        false,
                    )?.let { mismatch ->
                        throw DashboardCssException(mismatch, log, "model_mismatch")
                    }
                    // Availability is computed once and shared by every page render.
                    val availability = project.availabilityOf(manifest)
                    val pageOutputs = buildMap(manifest.pages.size.coerceAtLeast(16)) {
                        manifest.pages.forEach { pageId ->
                            val createdView = view.createView(validateRequired = false)
                            // Each page gets a freshly created view, with a ViewState holding only
                            // the page id.
                            val output = renderer.renderToFile(
                                file = previewDir,
                                projectId = project.id,
                                view = createdView,
                                state = ViewState(pageId),
                                store = dataStore,
                                availability = availability,
                                token = ::previewLabel,
                            )
                            // Any rejection aborts the whole build, using the first issue's
                            // message or, when no issue is listed, a generic one naming the page.
                            require(output.validation.hasNoRejections()) {
                                output.validation.issues.firstOrNull()?.message
                                    ?: "Dashboard page '$pageId' did not pass validation."
                            }
                            // buildMap keeps insertion order, so the outputs follow the manifest's
                            // page order.
                            put(pageId, output)
                        }
                    }
                    DashboardCandidateBuild(
                        jar = staged,
                        manifest = manifest,
                        outputs = pageOutputs,
                        buildLog = log,
                    )
                }
            } catch (error: Throwable) {
                // Catching Throwable covers cancellation too; the original exception is rethrown
                // unwrapped.
                staged.delete()
                throw error
            }
        } finally {
            // This also runs on success; the returned candidate refers only to the staged copy
            // outside workDir.
            workDir.deleteRecursively()
        }
    }

    // Data dashboards skip per-page HTML rendering. The view is compared against the declaration
    // in data mode, its script and stylesheet are checked, and a data bundle is loaded into
    // previewDir. On failure the staged file is deleted by the catch in buildDashboard.
    private suspend fun buildDataDashboard(
        project: DashboardStore,
        previewDir: File,
        dataStore: ProjectDbStore,
        manifest: DashboardTrustedManifest,
        staged: File,
        log: String,
    ): DashboardCandidateBuild {
        DashboardLoader.load(manifest, staged, project).use { view ->
            val createdView = view.createView(validateRequired = false)
            DashboardSourceChecker.declarationMismatch(createdView, true)?.let { mismatch ->
                throw DashboardCssException(mismatch, log, "model_mismatch")
            }
            val availability = project.availabilityOf(manifest)
            // The trimmed script is reused for scriptBytes, so surrounding whitespace is not
            // counted.
            val script = createdView.javascript().trim()
            // A blank script or stylesheet is not checked at all.
            script.takeIf(String::isNotEmpty)?.let {
                DashboardSourceChecker.checkScript(it, availability)
            }
            createdView.stylesheet().trim().takeIf(String::isNotEmpty)?.let {
                DashboardSourceChecker.checkStylesheet(it, availability)
            }
            // The manifest's artifactHash is passed as pagesHash.
            val dataBundle = dataDashboardDataService.load(
                bundleDir = previewDir,
                bundleId = project.dashboardId,
                view = createdView,
                pages = manifest.pages,
                pagesHash = manifest.artifactHash,
                store = dataStore,
                availability = availability,
                allowEverything = true,
            )
            // For data dashboards outputs stays empty, and scriptBytes counts UTF-8 bytes, so the
            // script "é;" counts three.
            return DashboardCandidateBuild(
                jar = staged,
                manifest = manifest,
                outputs = emptyMap(),
                buildLog = log,
                data = dataBundle,
                scriptBytes = script.toByteArray(Charsets.UTF_8).size,
            )
        }
    }

    // The wrapper tree is copied to the root, and the settings, the generated build script and
    // src/main/kotlin/Dashboard.kt are written next to it, overwriting existing files.
    private fun writeProjectFiles(
        workDir: File,
        wrapper: File,
        sdk: File,
        source: DashboardSourceSnapshot,
    ) {
        workDir.mkdirs()
        wrapper.copyRecursively(workDir, overwrite = true)
        // On non-Windows hosts gradlew needs the execute bit, which copyRecursively does not carry
        // over. setExecutable(true, false) grants it to all users, and the final check fails if
        // the file system ignored that request.
        if (!HostPlatform.isWindows()) {
            val wrapperScript = workDir.resolve("gradlew")
            require(wrapperScript.isFile) { "The copied Gradle wrapper is missing." }
            if (!wrapperScript.canExecute()) {
                require(wrapperScript.setExecutable(true, false)) {
                    "The copied Gradle wrapper could not be made executable."
                }
            }
            require(wrapperScript.canExecute()) { "The copied Gradle wrapper is not executable." }
        }
        workDir.resolve("settings.gradle.kts").writeText(
            "rootProject.name = \"ipek-dashboard\"\n",
            Charsets.UTF_8,
        )
        workDir.resolve("build.gradle.kts").writeText(
            buildScript(sdk, source.declaration),
            Charsets.UTF_8,
        )
        val destination = workDir.resolve("src/main/kotlin/Dashboard.kt")
        destination.parentFile.mkdirs()
        destination.writeText(source.source, Charsets.UTF_8)
    }

    // The shadow jar is named ipek-dashboard.jar with no classifier or version, which is the path
    // buildDashboard expects. The SDK and kotlinx-html are compile-only, and each declared
    // dependency becomes an implementation line.
    private fun buildScript(
        sdk: File,
        declaration: DashboardAuthoringDeclaration,
    ): String {
        // Backslashes are doubled before quotes are escaped, since the reverse order would double
        // the backslash added for each quote; C:\sdk\a.jar becomes C:\\sdk\\a.jar inside the
        // literal.
        fun gradlePath(file: File): String = file.absolutePath
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
        return """
            plugins {
                kotlin("jvm") version "2.2.21"
                id("com.gradleup.shadow") version "8.3.5"
            }

            repositories {
                mavenCentral()
            }

            dependencies {
                compileOnly(files("${gradlePath(sdk)}"))
                compileOnly("org.jetbrains.kotlinx:kotlinx-html-jvm:0.12.0")
            ${declaration.dependencies.joinToString("\n") { dependencyLine(it) }}
            }

            kotlin {
                jvmToolchain(21)
            }

            tasks.shadowJar {
                archiveBaseName.set("ipek-dashboard")
                archiveClassifier.set("")
                archiveVersion.set("")
            }
        """.trimIndent() + "\n"
    }

    // The coordinate is inserted verbatim inside quotes; with no dependencies, the dependencies
    // block just gets a blank line.
    private fun dependencyLine(coordinates: String): String =
        "    implementation(\"$coordinates\")"

    private fun rejectAdditionalKotlinSources(project: DashboardStore) {
        // Paths are compared canonically, so the main file reached through another path is not
        // reported; the extension test ignores case, so Other.KT counts.
        val additional = project.sourceDir.walkTopDown()
            .filter(File::isFile)
            .filter { file -> file.extension.equals("kt", ignoreCase = true) }
            .filterNot { file -> file.canonicalFile == project.mainFile.canonicalFile }
            .map { file -> file.relativeTo(project.sourceDir).invariantSeparatorsPath }
            .toList()
        // Offending files are listed relative to sourceDir, with forward slashes on every
        // platform.
        require(additional.isEmpty()) {
            "Dashboards are single-file. Remove additional Kotlin sources: ${additional.joinToString()}."
        }
    }

    // The label is preview- followed by at most the first 24 characters of the page key.
    private fun previewLabel(pageId: String, nowMillis: Long): String =
        "preview-${DashboardStore.keyOf(pageId).take(24)}"

    companion object
}
