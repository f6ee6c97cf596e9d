/*
 * Key-value counterpart of the datastore sentinel: reads, writes, deletes and shared views all
 * throw an unavailable-coded exception without recovery hints, and only the namespace getter
 * returns a value.
 */
package com.quameren.workerplugin.sdk.datastore

/**
 * Paired sentinel for [UnavailableProjectDatastore]'s KV side; throws on every operation.
 */
object UnavailableProjectKvStore : ProjectKvStore {
    override val namespace: String
        get() = "unavailable"

    private fun unavailable(): Nothing =
        throw ProjectDatastoreException(
            code = ProjectDatastoreException.CODE_UNAVAILABLE,
            message = "Project DB is not available in this execution context.",
        )

    override suspend fun get(key: String): String? = unavailable()

    override suspend fun put(key: String, value: String) = unavailable()

    override suspend fun delete(key: String) = unavailable()

    /**
     * Asking for a shared view also throws, so no other namespace can be reached through this
     * object.
     */
    override fun shared(namespace: String): ProjectKvStore = unavailable()
}
