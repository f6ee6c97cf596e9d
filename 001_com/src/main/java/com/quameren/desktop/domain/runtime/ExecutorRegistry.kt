package com.quameren.desktop.domain.runtime

import com.quameren.desktop.domain.usecases.builder.folder.WorkerExecutor2
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.util.concurrent.ConcurrentHashMap

/** Mutable registry of executors keyed by worker type. */
class ExecutorRegistry {
    private val executors = ConcurrentHashMap<String, WorkerExecutor2>()

    /**
     * The key is stored canonicalized, as find, contains and unregister look it up, and a second
     * register for the same key throws instead of replacing it.
     */
    fun register(workerType: String, executor: WorkerExecutor2) {
        val key = WorkerIdResolver.canonicalRuntimeId(workerType)
        if (executors.containsKey(key)) {
            throw IllegalArgumentException("Executor for worker type '$workerType' is already registered")
        }
        executors[key] = executor
    }

    /** The id is canonicalized before lookup. */
    fun find(workerType: String): WorkerExecutor2? = executors[WorkerIdResolver.canonicalRuntimeId(workerType)]

    fun contains(workerType: String): Boolean = executors.containsKey(WorkerIdResolver.canonicalRuntimeId(workerType))

    fun unregister(workerType: String): Boolean = executors.remove(WorkerIdResolver.canonicalRuntimeId(workerType)) != null
}
