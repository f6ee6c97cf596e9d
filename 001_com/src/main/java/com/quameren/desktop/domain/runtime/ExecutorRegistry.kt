package com.quameren.desktop.domain.runtime

import com.quameren.desktop.domain.usecases.builder.selection.WorkerRunExecutor
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import java.util.concurrent.ConcurrentHashMap

/** Mutable registry of executors keyed by worker type. */
class ExecutorRegistry {
    private val executors = ConcurrentHashMap<String, WorkerRunExecutor>()

    /**
     * The key is stored exactly as given, and a second register for the same key throws instead of
     * replacing it.
     */
    fun register(workerType: String, executor: WorkerRunExecutor) {
        if (executors.containsKey(workerType)) {
            throw IllegalArgumentException("Executor for worker type '$workerType' is already registered")
        }
        executors[workerType] = executor
    }

    /**
     * The id is canonicalized before lookup, so only executors registered under a canonical id can
     * be found here.
     */
    fun find(workerType: String): WorkerRunExecutor? = executors[WorkerIdResolver.canonicalRuntimeId(workerType)]

    fun contains(workerType: String): Boolean = executors.containsKey(WorkerIdResolver.canonicalRuntimeId(workerType))

    fun unregister(workerType: String): Boolean = executors.remove(WorkerIdResolver.canonicalRuntimeId(workerType)) != null
}
