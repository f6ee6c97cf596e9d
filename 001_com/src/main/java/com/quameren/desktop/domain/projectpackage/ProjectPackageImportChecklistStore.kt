package com.quameren.desktop.domain.projectpackage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/**
 * Store for the import checklist kept at `<projectDir>/.ipek/import-checklist.json`.
 *
 * Every read-modify-write runs under a single process-wide lock. Writes go to a sibling `.tmp`
 * file which is then moved over the destination, so a crash mid-write never leaves a torn
 * checklist on disk.
 */
object ProjectPackageImportChecklistStore {

    private val json: Json = Json {
        prettyPrint = true
        // Files with extra fields still parse instead of making readChecklist return null.
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /** Synchronous lock guarding every read-modify-write. */
    private val lock = Any()

    fun checklistFileOf(projectDir: File): File =
        File(projectDir, ".ipek/import-checklist.json")

    /**
     * Parse the checklist JSON if present. Returns `null` when the file is missing, larger than
     * 128 KiB, or malformed.
     */
    fun readChecklist(projectDir: File): ProjectPackageImportChecklist? {
        val file = checklistFileOf(projectDir)
        if (!file.isFile) return null
        // The 128 KiB read cap is twice the 64 KiB write cap, so any checklist within the write
        // cap always passes.
        if (file.length() > 131072L) return null
        return runCatching {
            json.decodeFromString(ProjectPackageImportChecklist.serializer(), file.readText())
        }.getOrNull()
    }

    /**
     * Persist [checklist] atomically. If the resulting JSON would exceed 64 KiB the writer drops
     * entries from the end of [ProjectPackageImportChecklist.notes] until it fits or no notes remain.
     */
    fun writeChecklist(projectDir: File, checklist: ProjectPackageImportChecklist) = synchronized(lock) {
        writeChecklistAtomically(projectDir, checklist)
    }

    /**
     * This takes no lock itself, so callers must already hold it.
     */
    private fun writeChecklistAtomically(projectDir: File, checklist: ProjectPackageImportChecklist) {
        // Drop trailing notes (a quarter at a time, at least one) until the payload fits in 64 KiB.
        var capped = checklist
        var payload = json.encodeToString(ProjectPackageImportChecklist.serializer(), capped)
        // Size is counted in UTF-8 bytes, not characters. With 10 notes the drops go 2, 2, 1, 1
        // and so on. If the payload is still over 64 KiB once no notes remain, it is written
        // oversized.
        while (payload.toByteArray(Charsets.UTF_8).size > 65536 && capped.notes.isNotEmpty()) {
            capped = capped.copy(notes = capped.notes.dropLast(maxOf(1, capped.notes.size / 4)))
            payload = json.encodeToString(ProjectPackageImportChecklist.serializer(), capped)
        }
        val destination = checklistFileOf(projectDir)
        destination.parentFile.mkdirs()
        // The temp file sits in the same directory, so the move stays on one file system, which an
        // atomic move requires.
        val sibling = File(destination.parentFile, ".${destination.name}.tmp")
        sibling.writeText(payload)
        try {
            Files.move(
                sibling.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Atomic move not supported on this file system; fall back to a plain replace.
            Files.move(sibling.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Add [key] to (or remove it from) the checklist's `done` set under the lock, so the load,
     * update and write happen on one coherent snapshot.
     *
     * Returns the resulting checklist, or null when no readable checklist exists.
     */
    fun updateDone(projectDir: File, key: String, done: Boolean): ProjectPackageImportChecklist? = synchronized(lock) {
        // A missing or malformed checklist gives null here, so updates never create one.
        val current = readChecklist(projectDir) ?: return@synchronized null
        val nextDone = if (done) current.done + key else current.done - key
        val updated = current.copy(done = nextDone)
        writeChecklistAtomically(projectDir, updated)
        updated
    }

    /** Sets `hidden = true` (verified) on the stored checklist; returns null when no readable checklist exists. */
    fun markVerified(projectDir: File): ProjectPackageImportChecklist? = synchronized(lock) {
        val current = readChecklist(projectDir) ?: return@synchronized null
        val updated = current.copy(hidden = true)
        writeChecklistAtomically(projectDir, updated)
        updated
    }
}
