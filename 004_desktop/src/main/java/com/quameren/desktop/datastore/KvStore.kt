/*
 * Reads, writes and deletes rows of the _ipek_kv table inside a DatastoreTransaction that the
 * caller supplies, keyed by namespace and key. Each data operation checks its inputs with the
 * validate functions first, measuring sizes in UTF-8 bytes, so a bad name is rejected through fail
 * before any SQL runs. actorKey, runKey and sharedNamespace turn a RunSource2 or a chosen name
 * into the namespaces and actor tags that these operations use.
 */
package com.quameren.desktop.datastore

/**
 * The `_ipek_kv` namespace/key/value store.
 */
object KvStore {

    /** Identifies an actor by its nodeKey, agent surface or dashboard id. */
    fun actorKey(source: RunSource2): String =
        when (source) {
            is RunSource2.WorkerSource -> source.nodeKey()
            is RunSource2.AgentSource -> "agent:${source.surface}"
            is RunSource2.DashboardSource -> "dashboard:${source.dashboardId}"
            // This when is used as an expression and has no else, so each RunSource2 kind needs
            // its own branch here.
            RunSource2.EngineSource -> "engine"
        }

    /**
     * The run namespace for a worker source, or null for any other source or when the worker has no
     * item key.
     */
    fun runKey(source: RunSource2): String? {
        if (source !is RunSource2.WorkerSource) return null
        val key = source.nodeItemKey() ?: return null
        // A non-null item key is still checked, so a blank or oversized one fails rather than
        // yielding null.
        validateNamespace(key)
        return key
    }

    /** Shared namespaces carry a `shared:` prefix; names beginning with the reserved `_ipek_` prefix are refused. */
    fun sharedNamespace(namespace: String): String {
        val trimmed = namespace.trim()
        if (trimmed.isEmpty()) fail(ErrorCode.KV_INVALID, "A shared KV namespace name cannot be blank.")
        if (SqlStatementGuard.isReservedName(trimmed)) {
            fail(ErrorCode.KV_INVALID, "Shared KV namespace names may not begin '_ipek_'.")
        }
        // Example: "  jobs " trims to "jobs" and becomes "shared:jobs". The 7-byte prefix leaves
        // 121 bytes for the name under the 128-byte namespace limit.
        val result = "shared:$trimmed"
        validateNamespace(result)
        return result
    }

    fun validateNamespace(namespace: String) {
        // Limits count UTF-8 bytes, not characters: 70 characters that each take two bytes come to
        // 140 bytes and exceed 128.
        val bytes = namespace.toByteArray(Charsets.UTF_8).size
        if (namespace.isBlank()) fail(ErrorCode.KV_INVALID, "A KV namespace cannot be blank.")
        if (bytes > 128) fail(ErrorCode.KV_INVALID, "KV namespace is $bytes bytes, over the 128-byte limit.")
    }

    fun validateKey(key: String) {
        val bytes = key.toByteArray(Charsets.UTF_8).size
        if (key.isBlank()) fail(ErrorCode.KV_INVALID, "A KV key cannot be blank.")
        if (bytes > 256) fail(ErrorCode.KV_INVALID, "KV key is $bytes bytes, over the 256-byte limit.")
    }

    fun validateValue(value: String) {
        val bytes = value.toByteArray(Charsets.UTF_8).size
        if (bytes > 256 * 1024) {
            fail(
                ErrorCode.KV_INVALID,
                "KV value is $bytes bytes, over the 262144-byte limit.",
                listOf(
                    "KV is for compact coordination state. Store large payloads as files and keep the " +
                        "path and hash here, or use a table with an appropriate schema.",
                ),
            )
        }
    }

    /** Upserts a value and records the actor key of [source]; returns the number of rows written. */
    fun putValue(
        transaction: DatastoreTransaction,
        source: RunSource2,
        namespace: String,
        key: String,
        value: String,
        updatedAt: Long,
    ): Long {
        validateNamespace(namespace)
        validateKey(key)
        validateValue(value)
        // The upsert keys on (namespace, key), so a second put of the same pair overwrites value,
        // updated_at and actor_key instead of adding a row.
        return transaction.executeUpdate(
            "INSERT INTO _ipek_kv(namespace, key, value, updated_at, actor_key) " +
                "VALUES (?,?,?,?,?) " +
                "ON CONFLICT(namespace, key) DO UPDATE SET " +
                "value = excluded.value, updated_at = excluded.updated_at, actor_key = excluded.actor_key",
            listOf(namespace, key, value, updatedAt, actorKey(source)),
        )
    }

    fun deleteValue(transaction: DatastoreTransaction, namespace: String, key: String): Long {
        validateNamespace(namespace)
        validateKey(key)
        return transaction.executeUpdate(
            "DELETE FROM _ipek_kv WHERE namespace = ? AND key = ?",
            listOf(namespace, key),
        )
    }

    fun findValue(transaction: DatastoreTransaction, namespace: String, key: String): String? {
        validateNamespace(namespace)
        validateKey(key)
        transaction.connection.prepareStatement("SELECT value FROM _ipek_kv WHERE namespace = ? AND key = ?").use { statement ->
            statement.setString(1, namespace)
            statement.setString(2, key)
            // Because (namespace, key) is the conflict target of the upsert, at most one row
            // matches, and no matching row gives null.
            statement.executeQuery().use { result -> return if (result.next()) result.getString(1) else null }
        }
    }
}
