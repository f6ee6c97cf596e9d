package com.quameren.desktop.domain.projectpackage

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.Json

/**
 * On-disk persistence for [ProjectPackageImportChecklist], stored at `.ipek/` inside the
 * given folder.
 *
 * Writes are atomic (temp file + atomic move), serialized behind one lock, and size-capped.
 * A missing, oversized or corrupt file reads as null.
 */
object ImportChecklistStore {
    private const val checklistRelativePath = ".ipek/import-checklist.json"

    /** Serialized-length guard: past this the checklist is pruned (trailing notes) until it fits. */
    private const val maxChecklistBytes = 64 * 1024

    /**
     * Twice the write cap, so anything this store wrote after pruning reads back; a larger file
     * reads as null.
     */
    private const val maxReadBytes = 128 * 1024

    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val lock = Any()

    fun checklistFile(attachedFolder: File): File = File(attachedFolder, checklistRelativePath)

    /** Returns the on-disk checklist, or null when absent / too large / unreadable / corrupt. */
    fun readChecklist(attachedFolder: File): ProjectPackageImportChecklist? {
        val file = checklistFile(attachedFolder)
        if (!file.isFile || file.length() > maxReadBytes) return null
        // Any read or decode failure becomes null.
        return runCatching { json.decodeFromString(ProjectPackageImportChecklist.serializer(), file.readText()) }.getOrNull()
    }

    fun saveChecklist(attachedFolder: File, checklist: ProjectPackageImportChecklist) {
        synchronized(lock) {
            writeChecklistFile(attachedFolder, checklist)
        }
    }

    /**
     * Callers hold lock; this does no locking itself.
     */
    private fun writeChecklistFile(attachedFolder: File, checklist: ProjectPackageImportChecklist) {
        var fitted = checklist
        var text = json.encodeToString(ProjectPackageImportChecklist.serializer(), fitted)
        // Each pass drops a quarter of the remaining notes, at least one: 10 notes lose 2, then 8
        // lose 2, then 6 lose 1. Once the notes are gone the text is written even if still over
        // the cap.
        while (text.toByteArray(Charsets.UTF_8).size > maxChecklistBytes && fitted.notes.isNotEmpty()) {
            val drop = maxOf(1, fitted.notes.size / 4)
            fitted = fitted.copy(notes = fitted.notes.dropLast(drop))
            text = json.encodeToString(ProjectPackageImportChecklist.serializer(), fitted)
        }
        val target = checklistFile(attachedFolder)
        target.parentFile.mkdirs()
        // The temp file sits beside the target so the move stays on one filesystem.
        val temp = File(target.parentFile, ".${target.name}.tmp")
        temp.writeText(text)
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
        } catch (e: AtomicMoveNotSupportedException) {
            // Filesystem can't move atomically: plain replace.
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Marks/unmarks one item done. Returns the updated checklist, or null when no
     * checklist exists.
     */
    fun setItemDone(attachedFolder: File, itemKey: String, isDone: Boolean): ProjectPackageImportChecklist? {
        synchronized(lock) {
            // Read, modify and write all run under one lock, so concurrent updates through this
            // object don't overwrite each other.
            val current = readChecklist(attachedFolder) ?: return null
            val nextDone = if (isDone) current.done + itemKey else current.done - itemKey
            val updated = current.copy(done = nextDone)
            writeChecklistFile(attachedFolder, updated)
            return updated
        }
    }

    /**
     * Marks the checklist completed (hidden). Returns the updated checklist, or null when no
     * checklist exists.
     */
    fun markCompleted(attachedFolder: File): ProjectPackageImportChecklist? {
        synchronized(lock) {
            val current = readChecklist(attachedFolder) ?: return null
            val updated = current.copy(hidden = true)
            writeChecklistFile(attachedFolder, updated)
            return updated
        }
    }
}
