/*
 * Works out where the app keeps its data and builds every analytics, worker, SDK, toolchain and
 * Gradle path under that one root. getAppDataDir uses the ipek.appDataDir system property if it is
 * set and not blank; otherwise resolveAppDataDir chooses a location from the OS name, the
 * environment and the home directory. Each getter recomputes the root on every call, so a changed
 * property applies on the next call. None of these calls create the directories.
 */
package com.quameren.desktop.platform

import java.io.File
import java.nio.file.Path

object AppPaths {
    fun getAppDataDir(): File {
        val override = System.getProperty("ipek.appDataDir")?.trim()
        if (!override.isNullOrBlank()) {
            return File(override)
        }
        val osName = System.getProperty("os.name") ?: ""
        return resolveAppDataDir(osName, System.getenv(), getUserHomeDir())
    }

    /**
     * Always Documents/Ipek under the home directory, computed separately from getAppDataDir and
     * its override.
     */
    fun getDefaultAppDataDir(): File = getDocumentsIpekDir(getUserHomeDir())

    private fun getAppDataPath(): Path = getAppDataDir().toPath()

    fun getUserHomeDir(): File = File(System.getProperty("user.home"))

    fun getResourcesDir(): File? {
        val dir = System.getProperty("compose.application.resources.dir")
        if (dir.isNullOrBlank()) return null
        val resourceDir = File(dir)
        // A property that names a missing path or a plain file gives null, not a File.
        return resourceDir.takeIf { it.isDirectory }
    }

    fun getAnalyticsDir(): File = getAppDataPath().resolve("analytics").toFile()

    fun getPendingEventsFile(): File = File(getAnalyticsDir(), "pending-events.jsonl")

    fun getAgentFeedbackFile(): File = File(getAnalyticsDir(), "agent-feedback.jsonl")

    /**
     * The session id goes into the file name as given, e.g. "abc" gives session-abc.lock.
     */
    fun getSessionLockFile(sessionId: String): File = File(getAnalyticsDir(), "session-${sessionId}.lock")

    fun getWorkersDir(): File = getAppDataPath().resolve("workers").toFile()

    fun getWorkerSourcesDir(): File = getAppDataPath().resolve("worker-sources").toFile()

    fun getWorkerTestsDir(): File = getAppDataPath().resolve("worker-tests").toFile()

    fun getToolchainDir(): File = getAppDataPath().resolve("toolchain").toFile()

    fun getWorkerSdkDir(sdkName: String, sdkVersion: String): File =
        getAppDataPath().resolve("worker-sdk").resolve(sdkName).resolve(sdkVersion).toFile()

    fun getDashboardSdkDir(sdkName: String, sdkVersion: String): File =
        getAppDataPath().resolve("dashboard-sdk").resolve(sdkName).resolve(sdkVersion).toFile()

    fun getGradleWrapperDir(): File = getAppDataPath().resolve("gradle-wrapper").toFile()

    fun getGradleDir(): File = getAppDataPath().resolve("gradle").toFile()

    fun resolveAppDataDir(
        osName: String,
        env: Map<String, String>,
        userHome: File
    ): File {
        // Any OS name without "win", ignoring case, gets a hidden folder, e.g. /home/u/.ipek.
        if (!OsSupport.isWindows(osName)) {
            return userHome.toPath().resolve(".ipek").toFile()
        }
        // The key is matched ignoring case, and a blank value counts as unset.
        val localAppData = env.lookup("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
        if (localAppData != null) {
            return Path.of(localAppData).resolve("Ipek").toFile()
        }
        val appData = env.lookup("APPDATA")
            ?.takeIf { it.isNotBlank() }
            ?.let { Path.of(it) }
            ?: userHome.toPath().resolve("AppData").resolve("Local")
        return appData.resolve("Ipek").toFile()
    }

    fun getDocumentsIpekDir(userHome: File): File =
        userHome.toPath().resolve("Documents").resolve("Ipek").toFile()

    /** Case-insensitive environment lookup, trimmed. */
    private fun Map<String, String>.lookup(key: String): String? =
        entries
            .firstOrNull { it.key.equals(key, ignoreCase = true) }
            ?.value
            ?.trim()
}
