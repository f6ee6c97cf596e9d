package com.quameren.desktop.di

import com.quameren.desktop.data.marketplace.CatalogIndex
import com.quameren.desktop.data.marketplace.CatalogCache
import com.quameren.desktop.data.marketplace.CatalogState
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// Small 60s in-memory cache for the marketplace catalog index. When the fetch fails or yields
// neither a fresh nor a cached index, the client's fallback index is used instead.
internal class CatalogIndexCache(private val source: CatalogCache) {
    private val mutex = Mutex()
    private var cachedIndex: CatalogIndex? = null
    private var cachedAt: Long = 0L

    /**
     * The lock makes concurrent callers wait for one fetch and reuse its result.
     */
    suspend fun loadCatalogIndex(): CatalogIndex? = mutex.withLock {
        val now = System.currentTimeMillis()
        // A null index never counts as cached, so a failed load is retried on the next call
        // instead of being held for 60s.
        if (cachedIndex != null && now - cachedAt < CACHE_TTL_MS) return@withLock cachedIndex
        // Any exception from the fetch becomes null here and falls through to the fallback index.
        val index = when (val result = runCatching { source.load() }.getOrNull()) {
            is CatalogState.Live -> result.index
            is CatalogState.Cached -> result.index
            else -> runCatching { source.readCachedIndex() }
                .getOrNull()
        }
        cachedIndex = index
        cachedAt = now
        index
    }

    private companion object {
        private const val CACHE_TTL_MS = 60_000L
    }
}
