/*
 * Copies the dashboard SDK jar bundled as a classpath resource into a directory keyed by the app
 * version, rewriting the file only when its bytes differ from the bundled ones.
 */
package com.quameren.desktop.data.services

import com.quameren.desktop.platform.AppConfig
import com.quameren.desktop.platform.AppPaths
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

object DashboardSdkProvider {
    private const val EXTRACTED_NAME = "dashboard-sdk.jar"
    private const val RESOURCE_PATH = "/dashboard-sdk/$EXTRACTED_NAME"

    fun sdkJarFile(): File {
        return AppPaths.getDashboardSdkDir(AppConfig.version, EXTRACTED_NAME)
    }

    fun ensureExtracted(): File? {
        val target = sdkJarFile()
        val resource = javaClass.getResourceAsStream(RESOURCE_PATH) ?: return null
        val payload = resource.use { it.readBytes() }
        // The existing file is reused only when its size and every byte match the payload, so a
        // stale or truncated copy gets replaced.
        if (target.isFile && target.length() == payload.size.toLong() && target.readBytes().contentEquals(payload)) {
            return target
        }

        target.parentFile?.mkdirs()
        // The temp file is created beside the target so the move below stays within one directory.
        val tmp = Files.createTempFile(target.parentFile.toPath(), "$EXTRACTED_NAME-", ".tmp").toFile()
        try {
            tmp.writeBytes(payload)
            try {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path is gone, so this only removes a leftover when
            // writing or moving failed.
            tmp.delete()
        }
        return target
    }
}
