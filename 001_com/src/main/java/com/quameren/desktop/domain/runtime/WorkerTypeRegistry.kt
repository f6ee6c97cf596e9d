package com.quameren.desktop.domain.runtime

import com.quameren.desktop.domain.models.builder.WorkerType
import com.quameren.desktop.workerplugins.identity.WorkerIdResolver
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Registry of worker type definitions available in the current application instance.
 */
class WorkerTypeRegistry {
    private val typesState = MutableStateFlow<Map<String, WorkerType>>(emptyMap())
    val types: StateFlow<Map<String, WorkerType>> = typesState.asStateFlow()

    /**
     * Register a worker type definition.
     *
     * @param workerType The worker type to register
     * @throws IllegalArgumentException if a worker with the same ID is already registered
     */
    fun register(workerType: WorkerType) {
        val current = typesState.value
        // Keyed by the canonical id, as find, contains and unregister canonicalize their argument.
        val key = WorkerIdResolver.canonicalRuntimeId(workerType.id)
        require(!current.containsKey(key)) {
            "Worker type with ID '${workerType.id}' is already registered"
        }
        // A new map replaces the old one, so the flow emits and collectors never see a map change
        // under them.
        typesState.value = current + (key to workerType)
    }

    /**
     * Get all registered worker types as a list.
     */
    fun list(): List<WorkerType> = typesState.value.values.toList()

    /**
     * Get a specific worker type by ID.
     */
    fun find(workerType: String): WorkerType? =
        typesState.value[WorkerIdResolver.canonicalRuntimeId(workerType)]

    /**
     * Check if a worker type is registered.
     */
    fun contains(workerType: String): Boolean =
        typesState.value.containsKey(WorkerIdResolver.canonicalRuntimeId(workerType))

    /**
     * Remove a worker type; returns false if it was not registered.
     */
    fun unregister(workerType: String): Boolean {
        val key = WorkerIdResolver.canonicalRuntimeId(workerType)
        val current = typesState.value
        if (!current.containsKey(key)) return false
        // Removal also publishes a fresh map, so collectors of types see the unregistration.
        typesState.value = current - key
        return true
    }
}
