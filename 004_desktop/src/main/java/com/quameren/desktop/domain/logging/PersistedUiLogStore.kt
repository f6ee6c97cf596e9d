/*
 * Keeps JSONL log files registered either by workflow name or by a tag, appends serialized UI log
 * entries to the file each entry routes to, and reads a directory's log file back as entries.
 * Registration creates or empties the file at .ipek/logs.jsonl under the given directory, and
 * appendEntry then picks that file by the entry's run request id, else by its workflow id.
 * Truncation and appends to one path share a lock object keyed by absolute path, and unregistering
 * may prune locks whose paths are no longer registered.
 */
package com.quameren.desktop.domain.logging

import java.io.File
import java.util.LinkedHashSet
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json

object PersistedUiLogStore {
    private val json =
        Json {
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
    private val filesByName = ConcurrentHashMap<String, File>()
    private val filesByTag = ConcurrentHashMap<String, File>()
    private val lockByPath = ConcurrentHashMap<String, Any>()

    fun registerLogFile(
        name: String,
        directory: File,
        tag: String? = null,
        truncate: Boolean = true,
    ) {
        val file = logFile(directory)
        file.parentFile?.mkdirs()
        synchronized(lockFor(file)) {
            when {
                // With truncate the file is emptied; otherwise an existing file keeps its lines
                // and only a missing one is created.
                truncate -> file.writeText("")
                !file.exists() -> file.writeText("")
            }
        }
        // A tagged registration goes only into the tag map, so it cannot be found by name.
        if (tag == null) {
            filesByName[name] = file
        } else {
            filesByTag[tag] = file
        }
    }

    fun unregisterLogFile(
        name: String,
        @Suppress("UNUSED_PARAMETER") directory: File? = null,
        tag: String? = null,
    ) {
        if (tag == null) {
            filesByName.remove(name)
        } else {
            filesByTag.remove(tag)
        }
        pruneLocks()
    }

    /**
     * Looks the target file up before mapping to the persisted form, so entries with no
     * registered backing file are skipped without allocating a `PersistedUiLogEntry`.
     */
    fun appendEntry(entry: UiLogEntry) {
        // An unregistered run request id falls back to the workflow id; if neither matches, the
        // entry is dropped.
        val file = entry.runRequestId?.let(filesByTag::get) ?: filesByName[entry.workflowId] ?: return
        synchronized(lockFor(file)) {
            file.parentFile?.mkdirs()
            file.appendText("${json.encodeToString(PersistedUiLogEntry.serializer(), UiLogEntryMapper.toPersistedEntry(entry))}\n")
        }
    }

    fun readEntries(directory: File): List<UiLogEntry> {
        val file = logFile(directory)
        if (!file.exists()) {
            return emptyList()
        }
        // Blank lines and lines that fail to decode are skipped instead of failing the whole read.
        return file.readLines()
            .asSequence()
            .map(String::trim)
            .filter(String::isNotEmpty)
            .mapNotNull { line ->
                runCatching {
                    json.decodeFromString(PersistedUiLogEntry.serializer(), line)
                }.getOrNull()
            }
            .map(PersistedUiLogEntry::toUiLogEntry)
            .toList()
    }

    fun logFile(directory: File): File = File(File(directory, ".ipek"), "logs.jsonl")

    /**
     * Per-path synchronization object so appends to the same JSONL file serialize while
     * appends to different files proceed in parallel. Locks of files that are no longer
     * registered are pruned once the map grows past [MAX_TRACKED_LOCKS].
     */
    private fun lockFor(file: File): Any = lockByPath.getOrPut(file.absolutePath) { Any() }

    private fun pruneLocks() {
        // Example: at 2049 locks, up to 1025 unregistered paths are removed, leaving 1024 when
        // enough of them are unregistered.
        if (lockByPath.size <= MAX_TRACKED_LOCKS) return
        val live = LinkedHashSet<String>()
        for (file in filesByName.values) live.add(file.absolutePath)
        for (file in filesByTag.values) live.add(file.absolutePath)
        lockByPath.keys
            .asSequence()
            .filterNot(live::contains)
            .take(lockByPath.size - LOCKS_KEPT_AFTER_PRUNE)
            .forEach { path -> lockByPath.remove(path) }
    }
}

private const val MAX_TRACKED_LOCKS = 2048

private const val LOCKS_KEPT_AFTER_PRUNE = 1024
