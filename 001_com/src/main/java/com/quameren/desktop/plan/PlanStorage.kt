/*
 * Maps plan ids to directories under root/.ipek/plan/recordings and to per-plan files inside them.
 * Every id-based path goes through requirePlanId, so an id that could point outside the recordings
 * directory throws before any file is touched. Only ensurePlanDirectory creates anything; the
 * other helpers just build File paths and never check whether they exist.
 */
package com.quameren.desktop.plan

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermission

/**
 * Owns local plan state under the given root directory.
 */
internal class PlanStorage(val root: File) {
    fun plansDirectory(): File = File(root, ".ipek/plan")

    fun recordingsDirectory(): File = File(plansDirectory(), "recordings")

    /**
     * Throws IllegalArgumentException for an invalid id, and so do reviewFile, interruptedSeenFile
     * and preparedFile.
     */
    fun planDirectory(planId: String): File {
        return File(recordingsDirectory(), requirePlanId(planId))
    }

    fun ensurePlanDirectory(planId: String): File {
        val recordings = recordingsDirectory().toPath()
        val directory = planDirectory(planId).toPath()
        // createDirectories does nothing for a directory that already exists, so repeated calls
        // are harmless.
        Files.createDirectories(recordings)
        Files.createDirectories(directory)
        // Runs only on file systems with POSIX attributes, where both directories are reset to
        // owner-only access (700) on every call.
        if (Files.getFileAttributeView(recordings, PosixFileAttributeView::class.java) != null) {
            val permissions = setOf(
                PosixFilePermission.OWNER_READ,
                PosixFilePermission.OWNER_WRITE,
                PosixFilePermission.OWNER_EXECUTE,
            )
            Files.setPosixFilePermissions(recordings, permissions)
            Files.setPosixFilePermissions(directory, permissions)
        }
        val ignore = recordings.resolve(".gitignore")
        // The ignore file excludes everything under recordings except itself. An existing file is
        // left as it is, and CREATE_NEW throws if another writer creates the file after the exists
        // check.
        if (!Files.exists(ignore)) {
            Files.writeString(
                ignore,
                "*\n!.gitignore\n",
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
            )
        }
        // Owner read and write only (600), applied even when the file already existed.
        if (Files.getFileAttributeView(ignore, PosixFileAttributeView::class.java) != null) {
            Files.setPosixFilePermissions(
                ignore,
                setOf(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE),
            )
        }
        return directory.toFile()
    }

    fun reviewFile(planId: String): File = File(planDirectory(planId), "review.json")

    fun interruptedSeenFile(planId: String): File = File(planDirectory(planId), "interrupted-seen")

    fun preparedFile(planId: String): File = File(planDirectory(planId), "prepared")

    companion object {
        // Allows 1 to 80 letters, digits, underscores, dots or hyphens with no slashes, so an id
        // can't name a subpath. "." and ".." still match, which is why they are rejected
        // separately.
        private val planIdPattern = Regex("""[A-Za-z0-9_.-]{1,80}""")

        fun requirePlanId(value: String): String {
            require(planIdPattern.matches(value) && value != "." && value != "..") {
                "Invalid plan id: $value"
            }
            return value
        }

        // Same test as requirePlanId, but it returns false instead of throwing.
        fun isValidPlanId(value: String): Boolean =
            planIdPattern.matches(value) && value != "." && value != ".."
    }
}
