/*
 * Fetches catalog resources over HTTPS and returns each response's status code and body bytes as a
 * CatalogResponse. The work runs on the injected dispatcher. One HttpClient, built at construction
 * with the connect timeout and standard redirect handling, is reused for every fetch. Each request
 * gets its own overall timeout. The body is streamed into memory and rejected once it grows past
 * maxBytes.
 */
package com.quameren.desktop.data.marketplace

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class HttpCatalogFetcher(
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    connectTimeout: Duration = Duration.ofSeconds(10),
    private val requestTimeout: Duration = Duration.ofSeconds(30),
    private val maxBytes: Long = 250L * 1024L * 1024L,
) : CatalogFetcher {
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(connectTimeout)
        .followRedirects(HttpClient.Redirect.NORMAL)
        .build()

    override suspend fun fetch(url: String): CatalogResponse = withContext(dispatcher) {
        // A non-HTTPS URL fails with IllegalArgumentException before any network call.
        require(url.startsWith("https://")) { "Catalog URLs must be HTTPS: $url" }
        val request = HttpRequest.newBuilder(URI.create(url))
            .timeout(requestTimeout)
            .header("Accept", "application/json, application/octet-stream")
            .GET()
            .build()
        // This is a blocking send, which is why fetch switches to the dispatcher. Non-2xx statuses
        // do not throw; they are returned to the caller.
        val response = client.send(request, HttpResponse.BodyHandlers.ofInputStream())
        // The use block closes the stream even when readLimited throws partway through.
        response.body().use { input ->
            CatalogResponse(
                response.statusCode(),
                input.readLimited(maxBytes),
            )
        }
    }

    // Reads the whole stream, failing once more than maxBytes have been read.
    private fun InputStream.readLimited(maxBytes: Long): ByteArray {
        require(maxBytes > 0) { "maxBytes must be positive" }
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8192)
        var total = 0L
        while (true) {
            val read = read(buffer)
            if (read == -1) break
            total += read
            // The check runs before writing. With maxBytes 10000 and two full 8192-byte reads,
            // total reaches 16384 and fails, so the output never holds more than maxBytes.
            require(total <= maxBytes) { "Catalog HTTP response exceeded $maxBytes bytes" }
            out.write(buffer, 0, read)
        }
        return out.toByteArray()
    }

    companion object
}
