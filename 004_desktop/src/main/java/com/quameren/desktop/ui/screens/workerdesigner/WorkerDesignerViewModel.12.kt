package com.quameren.desktop.ui.screens.workerdesigner

import androidx.compose.runtime.internal.StabilityInferred
import androidx.lifecycle.ViewModel
import com.quameren.desktop.core.HostPlatform
import com.quameren.desktop.data.services.BuildScriptGenerator
import com.quameren.desktop.data.services.GradleWrapperProvider
import com.quameren.desktop.data.services.WorkerSdkProvider
import com.quameren.desktop.data.services.WorkerToolchain
import com.quameren.desktop.workerplugins.gradle.WorkerGradleBuildRunner
import java.io.File
import java.time.LocalDate

@StabilityInferred(parameters = 0)
class WorkerDesignerViewModel : ViewModel() {

    private fun isJdkAvailable(): Boolean {
        // Only a missing bundled toolchain requires a local JDK.
        if (WorkerToolchain.status() !is WorkerToolchain.Status.NotBundled) return true

        val javaHome = System.getenv("JAVA_HOME")?.trim()?.takeIf { it.isNotBlank() }
        val javacFromJavaHome = javaHome
            ?.let { File(File(it, "bin"), HostPlatform.executableName("javac")) }

        // A JAVA_HOME javac that is missing or too old is not final: the check falls through to
        // javac on the PATH.
        if (javacFromJavaHome?.exists() == true && isSupportedJavacCommand(javacFromJavaHome.absolutePath)) {
            return true
        }

        return isSupportedJavacCommand(HostPlatform.executableName("javac"))
    }

    private fun isSupportedJavacCommand(command: String): Boolean {
        return try {
            val process = ProcessBuilder(command, "-version")
                .redirectErrorStream(true)
                .start()
            // Reading all output before waitFor keeps javac from stalling on a full pipe. Merging
            // stderr above means the version line is read whichever stream it goes to.
            val output = process.inputStream.bufferedReader().readText()
            val exitCode = process.waitFor()

            val version = parseJdkVersionFromOutput(output)
            val majorVersion = parseJdkMajorVersion(version)
            // Requires a zero exit code and a major version of at least 21. A missing executable
            // or any other exception counts as unsupported.
            exitCode == 0 && majorVersion != null && majorVersion >= 21
        } catch (e: Exception) {
            false
        }
    }

    private val generatedWorkerSafetyValidator = GeneratedWorkerSafetyValidator()

    /**
     * The default label prefers versionLabel, then "v" plus versionNumber. A null label with
     * number 3 gives "v3", and both null give "v1".
     */
    private fun exportToDirectory(
        plugin: GeneratedWorkerPlugin,
        targetDir: File,
        versionLabel: String = plugin.versionLabel ?: "v${plugin.versionNumber ?: 1}"
    ) {
        // The last dot-separated segment names the settings project, so "com.example.MyWorker"
        // gives "generated-plugin-MyWorker".
        val className = plugin.workerPluginId.substringAfterLast(".")

        val srcDir = File(targetDir, "src/main/kotlin")
        srcDir.mkdirs()

        // A blocking safety report throws after Plugin.kt is written but before either Gradle
        // script is written, so a rejected plugin leaves only its source in the target directory.
        File(srcDir, "Plugin.kt").writeText("${generatedWorkerAttributionHeader()}\n\n${plugin.workerPluginCode}")

        val buildGradleCode = generateBuildGradleWithAbsolutePath(plugin, versionLabel)
        val safetyReport = generatedWorkerSafetyValidator.validate(
            plugin.workerPluginCode,
            WorkerPluginCodeParser.parse(plugin.workerPluginCode),
            buildGradleCode
        )
        if (safetyReport.hasBlockingIssues) {
            error(safetyReport.toBuildErrorMessage())
        }

        File(targetDir, "build.gradle.kts").writeText(buildGradleCode)
        File(targetDir, "settings.gradle.kts").writeText("rootProject.name = \"generated-plugin-$className\"")
    }

    private fun generatedWorkerAttributionHeader(): String =
        """
        /**
         * Generated with Lumora Studio on ${LocalDate.now()}.
         *
         * Not reviewed by Lumora. Runs with full system access; review before use.
         */
        """.trimIndent()

    private fun generateBuildGradleWithAbsolutePath(plugin: GeneratedWorkerPlugin, versionLabel: String): String {
        val sdkPath = findPluginSdkPath()
        return BuildPipelineUtils.generateBuildGradle(
            pluginId = plugin.workerPluginId,
            pluginName = plugin.workerPluginName,
            pluginCode = plugin.workerPluginCode,
            buildGradleCode = plugin.buildGradleCode,
            sdkPath = sdkPath,
            versionLabel = versionLabel
        )
    }

    internal fun generateDefaultBuildGradle(pluginId: String, pluginName: String, pluginCode: String): String {
        val schema = WorkerPluginCodeParser.parse(pluginCode)
        val usesDatastore = schema?.metadata?.usesDatastore ?: false

        return BuildScriptGenerator.generate(pluginId, pluginName, usesDatastore)
    }

    private fun findPluginSdkPath(): String {
        val jarName = "workerplugin-sdk/build/libs/workerplugin-sdk-3.4.0.jar"
        val envPath = System.getenv("IPEK_WORKER_SDK_JAR")?.trim()?.takeIf { it.isNotBlank() }?.let { File(it) }

        // Covers user.dir and at most seven ancestors, ending early at the filesystem root.
        // Duplicates are dropped after canonicalizing, as when symlinks resolve to the same
        // directory.
        val userDirCandidates = generateSequence(File(System.getProperty("user.dir")).absoluteFile) { it.parentFile }
            .take(8)
            .map { it.normalizedFile() }
            .distinctBy { it.absolutePath }
            .toList()

        // Candidates are tried in order: the env override first, then the nearest directory
        // outward.
        val candidates = buildList {
            if (envPath != null) add(envPath)
            userDirCandidates.forEach { baseDir ->
                add(File(baseDir, jarName))
            }
        }

        // Backslashes become forward slashes, so a Windows path reaches the build script with "/"
        // separators.
        candidates.firstOrNull { it.isFile }?.let { return it.absolutePath.replace("\\", "/") }

        // Final fallback: the bundled SDK jar resource, extracted to disk.
        val extracted = WorkerSdkProvider.ensureExtracted()
        if (extracted != null) {
            return extracted.absolutePath.replace("\\", "/")
        }

        throw IllegalStateException(
            """
            Worker Plugin SDK JAR not found.
            Build it with ./gradlew :workerplugin-sdk:jar, or set IPEK_WORKER_SDK_JAR.
            Searched:
            ${candidates.joinToString("\n") { "  - ${it.absolutePath}" }}
              - bundled SDK resource (extracted to ${WorkerSdkProvider.sdkJarFile()})
            """.trimIndent()
        )
    }

    /**
     * canonicalFile can throw, so the fallback normalizes the path lexically without resolving
     * symlinks.
     */
    private fun File.normalizedFile(): File = try {
        canonicalFile
    } catch (e: Throwable) {
        toPath().normalize().toFile()
    }

    private fun copyGradleWrapper(targetDir: File) {
        val candidates = listOf(
            // Repo layout (running from the source tree).
            File(System.getProperty("user.dir")),
            File(System.getProperty("user.dir")).parentFile,
            // Packaged app: bundled wrapper, extracted on demand.
            GradleWrapperProvider.ensureExtracted(),
        )

        for (candidate in candidates) {
            // The parent of user.dir is null at the root, and the extracted wrapper can also be
            // null.
            if (candidate == null) continue
            val gradlew = File(candidate, "gradlew")
            val gradlewBat = File(candidate, "gradlew.bat")
            val wrapperDir = File(candidate, "gradle")
            // Only the launcher for this platform is required. The other one is copied when
            // present.
            val requiredTarget = if (HostPlatform.isWindows()) gradlewBat else gradlew

            if (requiredTarget.exists() && wrapperDir.exists()) {
                if (gradlew.exists()) {
                    val dest = File(targetDir, "gradlew")
                    gradlew.copyTo(dest, overwrite = true)
                    // copyTo does not carry over the executable bit, so it is set again on the
                    // copy.
                    if (!HostPlatform.isWindows()) dest.setExecutable(true)
                }
                if (gradlewBat.exists()) {
                    gradlewBat.copyTo(File(targetDir, "gradlew.bat"), overwrite = true)
                }
                wrapperDir.copyRecursively(File(targetDir, "gradle"), overwrite = true)
                return
            }
        }

        error("Could not find Gradle wrapper in project. Make sure gradlew exists.")
    }

    private suspend fun runGradleBuild(outputDir: File): GradleBuildResult {
        val buildResult = WorkerGradleBuildRunner.run(outputDir)
        return GradleBuildResult(
            success = buildResult.success,
            jarPath = buildResult.output,
            errorMessage = buildResult.error,
            gradleSource = buildResult.gradleSource,
            toolchainFailure = buildResult.toolchainFailure
        )
    }

}
