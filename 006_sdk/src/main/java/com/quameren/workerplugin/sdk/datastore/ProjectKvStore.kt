package com.quameren.workerplugin.sdk.datastore

/**
 * A small key-value store scoped under a [namespace]. Values are opaque text; the worker owns the encoding
 * (serialize a typed value to a string and deserialize on read).
 */
interface ProjectKvStore {
    val namespace: String
    /**
     * Returns text only; callers decode it into their own types.
     */
    suspend fun get(key: String): String?
    suspend fun put(key: String, value: String)
    suspend fun delete(key: String)

    /** A view of the KV store addressed at [namespace]. */
    fun shared(namespace: String): ProjectKvStore
}
