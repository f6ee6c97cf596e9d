/*
 * Unpacks the bundled worker SDK jar into a directory keyed by the app version, copying it to a
 * sibling .part file first and then moving it into place.
 */
package com.quameren.desktop.data.services

import com.quameren.desktop.platform.AppConfig
import com.quameren.desktop.platform.AppPaths
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object WorkerSdkProvider {
    private const val RESOURCE_PATH = "/worker-sdk/workerplugin-sdk.jar"
    private const val EXTRACTED_NAME = "workerplugin-sdk.jar"

    fun sdkJarFile(): File {
        return AppPaths.getWorkerSdkDir(AppConfig.version, EXTRACTED_NAME)
    }

    /**
     * Extracts the bundled SDK jar unless a non-empty copy already exists, and returns it.
     * Returns null if the resource is not found.
     */
    fun ensureExtracted(): File? {
        val target = sdkJarFile()
        // An existing non-empty file is kept without comparing its contents to the bundled jar.
        if (target.isFile && target.length() > 0) return target

        val resourceStream = javaClass.getResourceAsStream(RESOURCE_PATH) ?: return null
        target.parentFile?.mkdirs()
        // An interrupted copy leaves only the .part file, never a partial jar at the target path,
        // which the length check would accept.
        val partial = File(target.path + ".part")
        resourceStream.use { input ->
            partial.outputStream().use { output ->
                input.copyTo(output)
            }
        }
        Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        return target
    }
}
