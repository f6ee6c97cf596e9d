package com.quameren.desktop.data.workflow

import java.io.File
import java.io.IOException
import java.nio.file.AccessDeniedException
import java.nio.file.FileSystemException
import java.nio.file.Files

/**
 * Result of checking whether a path can hold a new project. The path must be
 * non-empty and absolute; the check walks up to the nearest existing ancestor,
 * requires it to be a folder, and creates and then removes a temporary folder in
 * it to prove it is writable.
 */
sealed interface ProjectLocation {
    companion object {
        fun fromPath(path: String): ProjectLocation {
            // Trimming first means a whitespace-only path is reported as empty, and padded input
            // is checked and used without the padding.
            val rawPath = path.trim()
            if (rawPath.isEmpty()) {
                return Problem(reason = "empty", message = "Choose a folder for the project")
            }

            val location = File(rawPath)
            if (!location.isAbsolute) {
                return Problem(reason = "relative_path", message = "Project location must be a full path")
            }

            // The target folder need not exist yet, so the check climbs to the nearest ancestor
            // that does exist; if no ancestor exists at all, the location is rejected as missing.
            val existingParent = generateSequence(location) { it.parentFile }.firstOrNull { it.exists() }
                ?: return Problem(
                    reason = "missing",
                    message = "This location does not exist — pick a folder on your disk",
                )
            // An existing ancestor can be a regular file, for example when the path continues
            // below a file.
            if (!existingParent.isDirectory) {
                return Problem(
                    reason = "not_a_directory",
                    message = "\"${existingParent.absolutePath}\" is a file, not a folder",
                )
            }

            return checkWritable(existingParent)
        }

        private fun checkWritable(folder: File): ProjectLocation {
            val permissionMessage = notAllowedMessage(folder)
            // Creating a real folder tests the exact operation project creation needs.
            // AccessDeniedException is an IOException, so it must be matched before the general
            // IOException branch. Other errors are rethrown.
            val createdDir =
                runCatching { Files.createTempDirectory(folder.toPath(), ".lumen-write-check-") }
                    .getOrElse { error ->
                        return when (error) {
                            is AccessDeniedException, is SecurityException ->
                                Problem(reason = "not_writable", message = permissionMessage)
                            is IOException -> Problem(
                                reason = "io_error",
                                message = "Lumen couldn't write to \"${folder.absolutePath}\" (${describe(
                                    error,
                                )}). Choose a different folder.",
                            )
                            else -> throw error
                        }
                    }
            // Cleanup of the probe folder is best effort.
            runCatching { Files.deleteIfExists(createdDir) }

            // The result is Ok even when the probe folder could not be removed.
            return Ok
        }

        fun notAllowedMessage(folder: File): String =
            "Lumen isn't allowed to create folders in \"${folder.absolutePath}\". " +
                "Choose a folder inside your user folder, such as Documents."

        /**
         * This uses the file system's reason when it is not blank, then the exception class name,
         * then a fixed text. An AccessDeniedException with no reason gives
         * "AccessDeniedException".
         */
        fun describe(exception: IOException): String = (exception as? FileSystemException)
            ?.reason
            ?.takeIf { it.isNotBlank() }
            ?: exception::class.simpleName
            ?: "unknown error"
    }

    data object Ok : ProjectLocation

    /** Why the location was rejected, plus a plain user-facing message. */
    data class Problem(
        val reason: String,
        val message: String,
    ) : ProjectLocation
}
