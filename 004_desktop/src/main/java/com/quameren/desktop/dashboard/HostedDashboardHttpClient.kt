/*
 * Wraps the dashboard hosting service's HTTP API for a desktop client: device authorization,
 * destinations, release creation, upload, validation and listing, live publication actions, and
 * device revocation. Each public call builds a JSON or raw body and passes it to the private
 * sendRequest. sendRequest resolves the path against one HTTPS origin fixed at construction, sends
 * it through the injectable transport on the IO dispatcher, and returns the body bytes of a 2xx
 * reply. Those bytes are decoded with one shared lenient Json instance, and any decode error
 * becomes INVALID_RESPONSE with status 502.
 */
package com.quameren.desktop.dashboard

import io.github.oshai.kotlinlogging.KLogger
import io.github.oshai.kotlinlogging.KotlinLogging
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.charset.StandardCharsets
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.put

/**
 * A caller can pass any function from request to byte-array response as transport; without one,
 * createTransport supplies a real HttpClient.
 */
internal class HostedDashboardHttpClient(
    baseUrl: String,
    private val transport: (HttpRequest) -> HttpResponse<ByteArray> = createTransport(),
) {
    /**
     * Normalized and checked once here, so a malformed or non-origin base URL makes construction
     * throw rather than any later request.
     */
    private val baseUri = normalizeBaseUrl(baseUrl)
    private val json = Json {
        // Extra fields the server adds to a reply are skipped instead of failing the decode.
        ignoreUnknownKeys = true
        // Null properties are left out when encoding, and absent nullable fields decode as null.
        explicitNulls = false
        // Properties still at their default value are written when encoding, for example inside
        // the manifest in createRelease.
        encodeDefaults = true
    }

    /**
     * Sends the device name, code challenge and one fixed scope, then decodes the authorization
     * reply; its userCode and verificationUrlComplete fit the parameters of validateApprovalUrl.
     */
    suspend fun requestDeviceAuthorization(deviceName: String, codeChallenge: String): DeviceAuthorizationResponse {
        val body = json.encodeToString(buildJsonObject {
            put("deviceName", deviceName); put("codeChallenge", codeChallenge)
            put("scopes", json.encodeToJsonElement(listOf("dashboard:publish")))
        }).toByteArray(StandardCharsets.UTF_8)
        // The content type is given explicitly; otherwise sendRequest would label a non-null body
        // application/octet-stream.
        val bytes = sendRequest("POST", "/v1/device/authorizations", null, body, "application/json", defaultTimeout)
        return try { json.decodeFromString(bytes.toString(StandardCharsets.UTF_8)) }
        catch (error: Exception) { throw DashboardFailure("INVALID_RESPONSE", 502, "Ipek hosting returned an invalid response.", error) }
    }

    /**
     * Posts the device code and verifier and decodes a credential with its expiry; a non-2xx reply
     * surfaces as the failure from toApiError, not as a decode error.
     */
    suspend fun pollDeviceCredential(
        deviceCode: String,
        codeVerifier: String,
    ): DeviceCredentialResponse {
        val body = json.encodeToString(
            buildJsonObject {
                put("deviceCode", deviceCode)
                put("codeVerifier", codeVerifier)
            },
        ).toByteArray(StandardCharsets.UTF_8)
        val bytes = sendRequest(
            "POST",
            "/v1/device/authorizations/token",
            null,
            body,
            "application/json",
            defaultTimeout,
        )
        return try {
            json.decodeFromString(bytes.toString(StandardCharsets.UTF_8))
        } catch (error: Exception) {
            throw DashboardFailure(
                "INVALID_RESPONSE",
                502,
                "Ipek hosting returned an invalid response.",
                error,
            )
        }
    }

    /**
     * Throws unless the link matches exactly, and the query must equal user_code=<code> with no
     * extra or reordered parameters.
     */
    fun validateApprovalUrl(url: String, userCode: String): String {
        // Two runs of 4 to 20 upper-case letters, digits, underscores or hyphens joined by a
        // hyphen: ABCD-1234 passes, abcd-1234 fails.
        require(Regex("[A-Z0-9_-]{4,20}-[A-Z0-9_-]{4,20}").matches(userCode)) {
            "Ipek hosting returned an invalid approval code."
        }
        // An unparseable string becomes DashboardException, while the require below throws
        // IllegalArgumentException.
        val parsed = runCatching { URI(url) }.getOrNull()
            ?: throw DashboardException("Ipek hosting returned an invalid approval URL.")
        // Only the hosting origin's own approval page for this exact code is trusted.
        require(
            parsed.scheme == "https" &&
                parsed.host == baseUri.host &&
                parsed.port == -1 &&
                parsed.userInfo == null &&
                parsed.path == "/operator/authorize" &&
                parsed.rawQuery == "user_code=$userCode" &&
                parsed.fragment == null,
        ) {
            "Ipek hosting returned an untrusted approval URL."
        }
        // Non-ASCII characters come back percent-encoded.
        return parsed.toASCIIString()
    }

    /**
     * With a null body, sendRequest's default content type is null, so no content-type header is
     * sent.
     */
    suspend fun listDestinations(token: String): List<HostedDashboardDestination> {
        val bytes = sendRequest("GET", "/v1/me/destinations", token, null)
        return try { json.decodeFromString<DestinationsResponse>(bytes.toString(StandardCharsets.UTF_8)).destinations }
        catch (error: Exception) { throw DashboardFailure("INVALID_RESPONSE", 502, "Ipek hosting returned an invalid response.", error) }
    }

    suspend fun createRelease(
        token: String,
        destinationId: String,
        candidate: DashboardPublicationCandidate,
        idempotencyKey: String,
    ): CreateReleaseResponse {
        // requireResourceId runs before any request is built, so an id like a/b throws without a
        // network call.
        val path = "/v1/destinations/${requireResourceId(destinationId)}/releases"
        val body = json.encodeToString(buildJsonObject {
            put("protocolVersion", 1)
            put("idempotencyKey", idempotencyKey)
            // The candidate hash sent is the manifest's publicationId, not a separately computed
            // digest.
            put("candidateHash", candidate.manifest.publicationId)
            put("manifest", json.encodeToJsonElement(candidate.manifest))
        }).toByteArray(StandardCharsets.UTF_8)
        val bytes = sendRequest("POST", path, token, body, "application/json", defaultTimeout)
        return try { json.decodeFromString(bytes.toString(StandardCharsets.UTF_8)) }
        catch (error: Exception) { throw DashboardFailure("INVALID_RESPONSE", 502, "Ipek hosting returned an invalid response.", error) }
    }

    /**
     * With no explicit type, the non-null body goes out as application/octet-stream; the reply
     * body is ignored, so only sendRequest's size and status checks apply.
     */
    suspend fun uploadReleaseFile(token: String, releaseId: String, fileId: String, bytes: ByteArray) {
        sendRequest("PUT", "/v1/releases/${requireResourceId(releaseId)}/files/${requireResourceId(fileId)}", token, bytes)
    }

    suspend fun validateRelease(token: String, releaseId: String): ValidateReleaseResponse {
        val path = "/v1/releases/${requireResourceId(releaseId)}/validate"
        // Validation alone gets the ten-minute longTimeout and posts an empty JSON object.
        val bytes = sendRequest("POST", path, token, emptyJsonBody, "application/json", longTimeout)
        return try { json.decodeFromString(bytes.toString(StandardCharsets.UTF_8)) }
        catch (error: Exception) { throw DashboardFailure("INVALID_RESPONSE", 502, "Ipek hosting returned an invalid response.", error) }
    }

    suspend fun fetchRelease(token: String, releaseId: String): HostedDashboardRelease {
        val bytes = sendRequest("GET", "/v1/releases/${requireResourceId(releaseId)}", token, null)
        return try { json.decodeFromString<ReleaseStatusResponse>(bytes.toString(StandardCharsets.UTF_8)).release }
        catch (error: Exception) { throw DashboardFailure("INVALID_RESPONSE", 502, "Ipek hosting returned an invalid response.", error) }
    }

    suspend fun listReleases(token: String, destinationId: String): List<HostedDashboardRelease> {
        val bytes = sendRequest("GET", "/v1/destinations/${requireResourceId(destinationId)}/releases", token, null)
        return try { json.decodeFromString<ReleasesResponse>(bytes.toString(StandardCharsets.UTF_8)).releases }
        catch (error: Exception) { throw DashboardFailure("INVALID_RESPONSE", 502, "Ipek hosting returned an invalid response.", error) }
    }

    /**
     * The action is limited to promote, rollback or unpublish and becomes the last path segment,
     * so promote posts to the destination's promote endpoint.
     */
    suspend fun applyPublicationAction(
        token: String,
        destination: HostedDashboardDestination,
        action: String,
        release: HostedDashboardRelease?,
        idempotencyKey: String,
    ): HostedDashboardLiveResult {
        require(action in setOf("promote", "rollback", "unpublish")) { "Unsupported hosted publication action." }
        val path = "/v1/destinations/${requireResourceId(destination.destinationId)}/$action"
        val body = json.encodeToString(buildJsonObject {
            // The generation and policy version the caller last read for this destination are sent
            // as expected values.
            put("expectedGeneration", destination.generation)
            put("expectedPolicyVersion", destination.policyVersion)
            put("idempotencyKey", idempotencyKey)
            // With a null release, only the expected values and idempotency key are sent.
            if (release != null) {
                put("releaseId", release.id)
                put("candidateHash", release.candidateHash)
            }
        }).toByteArray(StandardCharsets.UTF_8)
        val bytes = sendRequest("POST", path, token, body, "application/json", defaultTimeout)
        val value = try {
            json.decodeFromString<LiveResultResponse>(bytes.toString(StandardCharsets.UTF_8))
        } catch (error: Exception) { throw DashboardFailure("INVALID_RESPONSE", 502, "Ipek hosting returned an invalid response.", error) }
        // Copies the decoded reply field by field, so callers never see the private response
        // class.
        return HostedDashboardLiveResult(
            value.destinationId,
            value.releaseId,
            value.generation,
            value.activeReleaseId,
            value.action,
        )
    }

    /**
     * Any 2xx reply counts as success, and its body is discarded.
     */
    suspend fun revokeDevice(token: String) {
        sendRequest("DELETE", "/v1/me/device", token, null)
    }

    /**
     * Runs on Dispatchers.IO because the default transport calls the blocking HttpClient.send. A
     * non-null body without an explicit type defaults to application/octet-stream, and a null body
     * sends no content type.
     */
    private suspend fun sendRequest(
        method: String,
        path: String,
        token: String?,
        body: ByteArray?,
        contentType: String? = if (body != null) "application/octet-stream" else null,
        timeout: Duration = defaultTimeout,
    ): ByteArray = withContext(Dispatchers.IO) {
        // A path starting with a slash replaces the base path, which normalizeBaseUrl guarantees
        // to be just a slash.
        val builder = HttpRequest.newBuilder(baseUri.resolve(path))
            .timeout(timeout)
            .header("accept", "application/json")
        if (token != null) builder.header("authorization", "Bearer $token")
        if (contentType != null) builder.header("content-type", contentType)
        // PUT with a null body sends zero bytes, GET and DELETE ignore any body, and any other
        // method throws IllegalStateException before sending.
        when (method) {
            "GET" -> builder.GET()
            "PUT" -> builder.PUT(HttpRequest.BodyPublishers.ofByteArray(body ?: byteArrayOf()))
            // A POST without a body still sends an empty JSON object.
            "POST" -> builder.POST(HttpRequest.BodyPublishers.ofByteArray(body ?: emptyJsonBody))
            "DELETE" -> builder.DELETE()
            else -> error("Unsupported HTTP method")
        }
        // Any exception from the transport, such as a connect failure or timeout, becomes
        // PROVIDER_UNAVAILABLE with status 503.
        val response = try {
            transport(builder.build())
        } catch (error: Exception) {
            logger.warn { "Ipek hosting unreachable for $method $path: ${error.javaClass.name}: ${error.message}" }
            throw DashboardFailure("PROVIDER_UNAVAILABLE", 503, "Ipek hosting could not be reached.", error)
        }
        // The limit is 2,097,152 bytes (2 MiB) and is checked before the status, so an oversized
        // error reply also ends as INVALID_RESPONSE 502.
        if (response.body().size > 2_097_152) throw DashboardFailure("INVALID_RESPONSE", 502, "Ipek hosting returned an oversized response.")
        // Any status outside 200 to 299 becomes a failure, including a redirect, since the default
        // client never follows one.
        if (response.statusCode() !in 200..299) throw response.body().toApiError(method, path, response.statusCode())
        response.body()
    }

    /**
     * If the body decodes with error and message strings, the code is error cut to 80 characters
     * and the text is message cut to 400. Otherwise, for example an HTML 404 page, the result is
     * HOSTING_ERROR with status 404 and a generic message.
     */
    private fun ByteArray.toApiError(method: String, path: String, status: Int): DashboardFailure {
        val payload = runCatching { json.decodeFromString<ErrorResponse>(toString(StandardCharsets.UTF_8)) }.getOrNull()
        val code = payload?.error?.take(80) ?: "HOSTING_ERROR"
        logger.warn { "Ipek hosting rejected $method $path: $code (HTTP $status)" }
        return DashboardFailure(code, status, payload?.message?.take(400) ?: "Ipek hosting could not complete the request.")
    }

    /**
     * Accepts 3 to 160 letters, digits, underscores or hyphens, so slashes, dots, question marks
     * and percent signs never reach the path; ab fails on length.
     */
    private fun requireResourceId(id: String): String { require(Regex("[A-Za-z0-9_-]{3,160}").matches(id)) { "Hosted resource id is invalid." }; return id }

    private companion object {
        /**
         * Used by every call except validateRelease.
         */
        private val defaultTimeout = Duration.ofSeconds(45)
        val longTimeout: Duration = Duration.ofMinutes(10)
        private val logger: KLogger = KotlinLogging.logger {}
        /**
         * Sent by validateRelease and used by sendRequest as the POST body when none is given.
         */
        private val emptyJsonBody = "{}".toByteArray(StandardCharsets.UTF_8)
        /**
         * Trims whitespace and trailing slashes, then appends one slash. A base carrying a path
         * such as /api becomes /api/ and fails, as do non-https schemes, explicit ports, user
         * info, queries and fragments.
         */
        private fun normalizeBaseUrl(raw: String): URI {
            val uri = runCatching { URI("${raw.trim().trimEnd('/')}/") }.getOrElse { throw DashboardException("Ipek hosting URL is invalid.") }
            require(uri.scheme == "https" && uri.host != null && uri.userInfo == null && uri.port == -1 && uri.path == "/" && uri.query == null && uri.fragment == null) { "Ipek hosting URL must be an HTTPS origin." }
            return uri
        }
        /**
         * Each instance built with the default transport gets its own client, with a 15-second
         * connect timeout and redirects disabled, reading every body fully into a byte array.
         */
        private fun createTransport(): (HttpRequest) -> HttpResponse<ByteArray> {
            val client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).followRedirects(HttpClient.Redirect.NEVER).build()
            return { request -> client.send(request, HttpResponse.BodyHandlers.ofByteArray()) }
        }
    }

    /**
     * The replayed flag defaults to false when the reply omits it.
     */
    @Serializable
    internal data class CreateReleaseResponse(val release: HostedDashboardRelease, val files: List<HostedDashboardReleaseFile>, val replayed: Boolean = false)
    @Serializable private data class DestinationsResponse(val destinations: List<HostedDashboardDestination>)
    /**
     * releaseId and activeReleaseId may be absent, in which case they decode as null.
     */
    @Serializable private data class LiveResultResponse(val destinationId: String, val releaseId: String? = null, val generation: Long, val activeReleaseId: String? = null, val action: String)
    /**
     * diagnostics decodes as an empty list when omitted.
     */
    @Serializable data class ValidateReleaseResponse(val state: String, val diagnostics: List<String> = emptyList())
    @Serializable private data class ReleaseStatusResponse(val release: HostedDashboardRelease)
    @Serializable private data class ReleasesResponse(val releases: List<HostedDashboardRelease>)
    @Serializable data class DeviceAuthorizationResponse(val deviceCode: String, val userCode: String, val expiresInSeconds: Long, val intervalSeconds: Long, val verificationUrlComplete: String)
    @Serializable data class DeviceCredentialResponse(val deviceCredential: String, val expiresAt: Long)
    /**
     * Both fields are required, so an error body missing either fails to decode and toApiError
     * falls back to its generic values.
     */
    @Serializable private data class ErrorResponse(val error: String, val message: String)
}
