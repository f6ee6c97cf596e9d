/*
 * Fetches a catalog index and its detached signature from a base URL, verifies the signature
 * before parsing, and stores the raw bytes and signature in a catalog-cache directory. load
 * honours the disabled check, prefers a live fetch, and otherwise falls back to the disk copy,
 * which is verified again on each read. fetchVerifiedFile accepts a downloaded file only when its
 * SHA-256 matches the reference.
 */
package com.quameren.desktop.data.marketplace

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class CatalogCache(
    private val baseUrl: String,
    private val verifier: SignatureVerifier,
    rootDir: File,
    private val httpClient: CatalogFetcher,
    private val disabledCheck: suspend () -> Boolean = { false },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    private val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }
    private val cacheDir: File = File(rootDir, "catalog-cache")

    private val indexFile: File
        get() = File(cacheDir, "index.json")

    private val signatureFile: File
        get() = File(cacheDir, "index.json.sig")

    // An exception in the disabled check counts as not disabled. Any fetch, HTTP, signature or
    // parse failure falls through to the cache. A failed cache write is ignored and still yields
    // Live.
    suspend fun load(): CatalogState = withContext(dispatcher) {
        val disabled = runCatching { disabledCheck() }.getOrDefault(false)
        if (disabled) return@withContext CatalogState.Disabled

        val remote = runCatching { fetchIndex() }.getOrNull()
        if (remote != null) {
            runCatching { writeCache(remote.raw, remote.signature) }
            return@withContext CatalogState.Live(remote.index)
        }

        // Fall back to the last verified copy on disk.
        val cached = readCachedIndex()
        if (cached != null) CatalogState.Cached(cached) else CatalogState.Unavailable
    }

    fun readCachedIndex(): CatalogIndex? {
        // Both files must exist, and the stored signature is re-checked here, so a tampered or
        // mismatched pair returns null.
        if (!indexFile.exists() || !signatureFile.exists()) return null
        return runCatching {
            val raw = indexFile.readBytes()
            val signature = signatureFile.readText()
            if (!verifier.verify(raw, signature)) return@runCatching null
            json.decodeFromString<CatalogIndex>(raw.decodeToString())
        }.getOrNull()
    }

    // Returns null on a thrown fetch, a non-2xx status or a hash mismatch.
    suspend fun fetchVerifiedFile(ref: CatalogFileRef): ByteArray? = withContext(dispatcher) {
        val response = runCatching { httpClient.fetch(resolveUrl(ref.url)) }.getOrNull()
            ?: return@withContext null
        if (!response.isSuccess) return@withContext null
        if (!verifier.matchesSha256(response.body, ref.sha256)) return@withContext null
        response.body
    }

    private suspend fun fetchIndex(): SignedCatalogIndex {
        val indexResponse = checkNotNull(httpClient.fetch(indexUrl()))
        require(indexResponse.isSuccess) { "index fetch failed: HTTP ${indexResponse.status}" }

        val signatureResponse = checkNotNull(httpClient.fetch(signatureUrl()))
        require(signatureResponse.isSuccess) { "signature fetch failed: HTTP ${signatureResponse.status}" }

        val signature = signatureResponse.body.decodeToString().trim()
        // Verification runs on the exact bytes before JSON decoding, so unsigned content is never
        // parsed.
        require(verifier.verify(indexResponse.body, signature)) { "catalog signature did not verify" }

        val index = json.decodeFromString<CatalogIndex>(indexResponse.body.decodeToString())
        return SignedCatalogIndex(index, indexResponse.body, signature)
    }

    private fun writeCache(bytes: ByteArray, signature: String) {
        cacheDir.mkdirs()
        // The index and signature are written as two separate steps, so readCachedIndex verifies
        // them again as a pair.
        indexFile.writeBytes(bytes)
        signatureFile.writeText(signature)
    }

    private fun indexUrl(): String = baseUrl.trimEnd('/') + "/catalog/index.json"
    private fun signatureUrl(): String = baseUrl.trimEnd('/') + "/catalog/index.json.sig"
    // Slashes are trimmed on both sides, so "base/" plus "/a.zip" becomes "base/a.zip".
    private fun resolveUrl(path: String): String = baseUrl.trimEnd('/') + "/" + path.trimStart('/')

    companion object

    private class SignedCatalogIndex(
        val index: CatalogIndex,
        val raw: ByteArray,
        val signature: String,
    )
}
