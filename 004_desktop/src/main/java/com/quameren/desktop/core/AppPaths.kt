package com.quameren.desktop.core

import com.quameren.desktop.platform.AppPaths as PlatformPaths
import java.io.File

/**
 * The app's folders under the names its callers use; each one resolves through
 * [com.quameren.desktop.platform.AppPaths], so the `ipek.appDataDir` override applies to all.
 */
object AppPaths {
    /** The per-user app data folder (~/.ipek, or %LOCALAPPDATA%\Ipek on Windows). */
    fun appDataDir(): File = PlatformPaths.getAppDataDir()

    fun dataDirectory(): File = PlatformPaths.getAppDataDir()

    fun dataRoot(): File = PlatformPaths.getAppDataDir()

    fun appDir(): File = PlatformPaths.getAppDataDir()

    fun getDirectory(): File = PlatformPaths.getAppDataDir()

    /** Documents/Ipek: where new projects and exports go by default. */
    fun baseDirectory(): File = PlatformPaths.getDefaultAppDataDir()

    fun defaultProjectsFolder(): File = PlatformPaths.getDefaultAppDataDir()

    fun projectsDirectory(): File = PlatformPaths.getDefaultAppDataDir()

    /** The packaged app's resources folder, or null when not running from a package. */
    fun resourcesDir(): File? = PlatformPaths.getResourcesDir()

    fun composeResourcesDir(): File? = PlatformPaths.getResourcesDir()

    fun workerPluginsDir(): File = PlatformPaths.getWorkersDir()

    fun workerLibraryDir(): File = PlatformPaths.getWorkersDir()

    fun workerSourcesDir(): File = PlatformPaths.getWorkerSourcesDir()

    fun workerSourcesRoot(): File = PlatformPaths.getWorkerSourcesDir()

    /** Where the worker toolchain archive is unpacked. */
    fun unpackRoot(): File = PlatformPaths.getToolchainDir()

    fun unpackDirectory(): File = PlatformPaths.getToolchainDir()

    fun gradleUserHome(): File = PlatformPaths.getGradleDir()

    fun gradleWorkingDir(): File = PlatformPaths.getGradleDir()

    fun agentFeedbackFile(): File = PlatformPaths.getAgentFeedbackFile()
}
