/*
 * Tracks app events and exceptions by building a JSON capture payload for each and sending it to
 * the configured PostHog endpoint on a background coroutine. Every payload merges per-event base
 * properties (session id, sequence number, current screen, static platform info) with the caller's
 * sanitized properties. Sends that throw or get a 5xx status are appended to a capped file of
 * pending lines, which the next instance re-posts at startup. Construction then detects an unclean
 * exit of the previous session, reports version changes, writes its own session marker and
 * registers a shutdown hook. shutdown() waits briefly for in-flight sends and then removes the
 * marker.
 */
package com.quameren.desktop.analytics

import com.quameren.desktop.domain.preferences.PreferenceStore
import com.quameren.desktop.platform.AppPaths
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap
import java.util.Locale
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Analytics tracker that sends events to PostHog, queues failed sends on disk
 * and reports unclean exits of earlier sessions.
 */
class PostHogAnalytics(
    private val store: PreferenceStore,
    private val config: PostHogAnalyticsConfig = PostHogAnalyticsConfig.fromEnvironment(),
    private val httpClient: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .build(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) : AnalyticsTracker {

    /**
     * explicitNulls = false leaves null-valued fields out of the encoded JSON. Compact output
     * keeps each payload on a single line, which the pending file relies on because it stores one
     * payload per line.
     */
    private val json = Json {
        explicitNulls = false
        prettyPrint = false
    }

    private val sanitizer = PropertySanitizer()

    /** Generated once per app launch; not persisted. */
    private val sessionId: String = UUID.randomUUID().toString()

    /**
     * Holds in-flight send and resend jobs so flush() can await them; each job removes itself on
     * completion.
     */
    private val jobs = Collections.synchronizedSet(mutableSetOf<Job>())

    /**
     * Must stay declared above installId: Kotlin runs initializers in declaration order, so
     * loadOrCreateInstallId() can set this to true only after it has been initialized to false.
     */
    private var isFirstInstall = false

    /** Persisted install id. */
    private val installId: String = loadOrCreateInstallId()

    /**
     * Stored as a decimal string of epoch milliseconds; lifecycle and milestone events use it to
     * derive whole days since install.
     */
    private val installEpochMs: Long = loadOrCreateInstallEpoch()

    /**
     * Incremented once per baseProperties() call, so the first event of a launch gets 1 and the
     * events captured during init take the first numbers.
     */
    private val eventSequence = AtomicLong(0)

    /**
     * Written by capture() and read by baseProperties(), possibly from different threads.
     */
    @Volatile private var currentScreen: String? = null

    /**
     * Guards the whole read-modify-write of the pending file between concurrent failing sends and
     * the startup resend.
     */
    private val pendingLock = Any()
    private val pendingFile = AppPaths.getPendingEventsFile()
    private val sessionMarkerFile = AppPaths.getSessionLockFile(config.buildChannel)
    private val milestoneTracker = ActivationTracker(store)

    /**
     * This block runs after every property above it is initialized. That order matters because
     * detectCrash() and trackAppUpdate() call capture(), which needs the sanitizer, the JSON
     * config, the install fields and the milestone tracker. The crash check also has to read the
     * old marker before writeSessionMarker() overwrites it.
     */
    init {
        detectCrash()
        trackAppUpdate()
        writeSessionMarker()
        registerShutdownHook()
        if (!config.projectToken.isNullOrBlank()) {
            val resendJob = scope.launch { resendPending() }
            jobs += resendJob
            resendJob.invokeOnCompletion { jobs.remove(resendJob) }
        }
    }

    /**
     * The screen is recorded before baseProperties() runs, so a SCREEN_VIEWED event already
     * carries its own screen. Later keys win in the map sum, so caller properties override base
     * ones and lifecycle properties override both.
     */
    override fun capture(event: AnalyticsEvent, properties: Map<String, Any?>) {
        val eventName = event.eventName
        val timestamp = Instant.now().toString()

        // Remember the current screen so later events carry it.
        if (event == AnalyticsEvent.SCREEN_VIEWED) {
            (properties[AnalyticsKey.SCREEN.key] as? String)?.let { currentScreen = it }
        }

        val eventProperties = baseProperties() +
            sanitizer.sanitize(properties) +
            lifecycleProperties(event)

        // Milestone detection runs only after the originating event is enqueued, so the milestone
        // event always gets a higher sequence number. Its days value uses integer division: 3.5
        // days since install reports 3.
        enqueueEvent(eventName, eventProperties, timestamp)

        // Milestone detection: failure here must never affect the originating event.
        runCatching { milestoneTracker.tryActivate(event, properties) }
            .getOrNull()
            ?.let { milestone ->
                capture(
                    AnalyticsEvent.ACTIVATION_MILESTONE_REACHED,
                    mapOf(
                        AnalyticsKey.MILESTONE.key to milestone.key,
                        AnalyticsKey.SOURCE.key to ActivationTracker.extractSource(properties),
                        AnalyticsKey.DAYS_SINCE_INSTALL.key to
                            ((System.currentTimeMillis() - installEpochMs) / 86_400_000L)
                    )
                )
            }
    }

    override fun captureException(
        throwable: Throwable,
        properties: Map<String, Any?>,
        event: AnalyticsEvent?,
        handled: Boolean,
        fingerprint: String?
    ) {
        // Typed expected errors are not reported.
        if (throwable is AnalyticsEventMarker) {
            // Events of this kind are logged locally only and never reach the network or the
            // pending queue.
            println("[Analytics] exception suppressed (expected error): ${throwable::class.simpleName}")
            return
        }

        // Uses the literal event name "$exception"; the backslash only stops Kotlin string
        // templating.
        val eventName = "\$exception"
        val timestamp = Instant.now().toString()

        // Attach the originating event name when one is given.
        val enrichedProperties = if (event != null) {
            properties + (AnalyticsKey.SOURCE_EVENT.key to event.eventName)
        } else {
            properties
        }

        val eventProperties = baseProperties() +
            sanitizer.sanitize(enrichedProperties) +
            buildExceptionProperties(
                throwable = throwable,
                handled = handled,
                fingerprint = fingerprint
            )

        enqueueEvent(eventName, eventProperties, timestamp)
    }

    /**
     * The payload is encoded on the caller's thread, so only the HTTP send happens in the
     * background.
     */
    private fun enqueueEvent(
        eventName: String,
        eventProperties: Map<String, JsonElement>,
        timestamp: String
    ) {
        val payload = PostHogCapturePayload(
            apiKey = config.projectToken.orEmpty(),
            event = eventName,
            distinctId = installId,
            properties = eventProperties,
            timestamp = timestamp
        )

        // The logged copy replaces the token with a marker, so console output never shows its
        // value.
        val debugPayload = payload.copy(
            apiKey = if (config.projectToken.isNullOrBlank()) "<missing>" else "<configured>"
        )
        println("[Analytics] event=$eventName payload=${json.encodeToString(debugPayload)}")

        // Without a token the event is logged and dropped; it is neither sent nor queued.
        if (config.projectToken.isNullOrBlank()) {
            println("[Analytics] event=$eventName skipped: POSTHOG_PROJECT_TOKEN/POSTHOG_API_KEY is not configured")
            return
        }

        val requestBody = json.encodeToString(payload)
        val sendJob = scope.launch {
            postEvent(eventName, requestBody)
        }
        jobs += sendJob
        sendJob.invokeOnCompletion { jobs.remove(sendJob) }
    }

    private fun buildExceptionProperties(
        throwable: Throwable,
        handled: Boolean,
        fingerprint: String?
    ): Map<String, JsonElement> {
        val details = mutableMapOf<String, JsonElement>()

        details["\$exception_level"] = JsonPrimitive("error")
        details["\$exception_list"] = buildJsonArray {
            causeChain(throwable).forEach { cause ->
                add(buildExceptionEntry(cause, handled))
            }
        }

        // A fingerprint that is blank after trimming is omitted rather than sent empty.
        fingerprint?.trim()?.let { if (it.isNotBlank()) details["\$exception_fingerprint"] = JsonPrimitive(it) }

        return details
    }

    /**
     * Follows cause links at most five deep. The identity-based visited set stops on cycles, such
     * as an exception that is its own cause, even if a Throwable overrides equals.
     */
    private fun causeChain(throwable: Throwable): List<Throwable> {
        val chain = mutableListOf<Throwable>()
        val visited = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
        var current: Throwable? = throwable
        while (current != null && current !in visited && chain.size < 5) {
            chain += current
            visited += current
            current = current.cause
        }
        return chain
    }

    private fun buildExceptionEntry(
        throwable: Throwable,
        handled: Boolean
    ): JsonElement = buildJsonObject {
        // Anonymous classes have a blank simpleName, so they are reported as "Throwable".
        put("type", throwable::class.java.simpleName.ifBlank { "Throwable" })
        // A null message falls back to toString(), and either form goes through the sanitizer
        // before being sent.
        put("value", sanitizer.sanitize(throwable.message ?: throwable.toString()))
        put("module", throwable::class.java.name)
        put("mechanism", buildJsonObject {
            put("type", "generic")
            put("handled", handled)
            put("synthetic", false)
        })
        put("stacktrace", buildJsonObject {
            put("type", "raw")
            put("frames", buildJsonArray {
                // Only the first 80 frames, the ones nearest the throw site, are included for each
                // exception in the chain.
                throwable.stackTrace
                    .take(80)
                    .forEach { frame -> add(buildFrame(frame)) }
            })
        })
    }

    private fun buildFrame(frame: StackTraceElement): JsonElement = buildJsonObject {
        put("platform", "java")
        put("filename", frame.fileName.fileBaseName())
        put("function", frame.methodName.ifBlank { "<unknown>" })
        put("module", frame.className)
        // StackTraceElement uses zero or negative line numbers for unknown or native frames, so
        // those entries carry no lineno.
        if (frame.lineNumber > 0) put("lineno", frame.lineNumber)
        // Frames from com.quameren. classes are marked as app code. All other frames count as library
        // code.
        put("in_app", frame.className.startsWith("com.quameren."))
    }

    /**
     * Normalizes backslashes before cutting, so "C:\src\Main.kt" and "src/Main.kt" both give
     * "Main.kt"; a null or blank result becomes "<unknown>".
     */
    private fun String?.fileBaseName(): String = this
        ?.replace('\\', '/')
        ?.substringAfterLast('/')
        ?.ifBlank { "<unknown>" }
        ?: "<unknown>"

    override suspend fun flush() {
        // The snapshot is taken under the set's own lock because iterating a synchronized set
        // needs it. Jobs launched after the snapshot are not awaited.
        synchronized(jobs) { jobs.toList() }.joinAll()
    }

    override fun shutdown() {
        runBlocking {
            // Waits at most 3000 ms. The session marker is cleared even if sends are still running
            // when the timeout ends.
            withTimeoutOrNull(3_000) { flush() }
        }
        clearSessionMarker()
    }

    private suspend fun postEvent(
        eventName: String,
        requestBody: String
    ) {
        val request = HttpRequest.newBuilder()
            .uri(URI.create(config.endpointUrl))
            .timeout(Duration.ofSeconds(15))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(requestBody))
            .build()

        try {
            // send() blocks its thread, which is why the jobs run on the IO dispatcher scope.
            val response = httpClient.send(
                request,
                HttpResponse.BodyHandlers.ofString()
            )

            // Only server errors are queued for retry; 4xx responses are logged as sent and
            // dropped.
            if (response.statusCode() >= 500) {
                println("[Analytics] event=$eventName queued_for_retry status=${response.statusCode()} url=${config.endpointUrl}")
                appendPendingEvent(requestBody)
            } else {
                println("[Analytics] event=$eventName sent status=${response.statusCode()} url=${config.endpointUrl} response=${response.body()}")
            }
        } catch (throwable: Throwable) {
            println(
                "[Analytics] event=$eventName queued_for_retry url=${config.endpointUrl} " +
                    "error=${throwable::class.simpleName}: ${throwable.message}"
            )
            appendPendingEvent(requestBody)
        }
    }

    /**
     * Rewrites the whole file on every append. takeLast(1_000) keeps the newest 1000 lines, so the
     * 1001st failure drops the oldest line.
     */
    private fun appendPendingEvent(line: String) {
        runCatching {
            synchronized(pendingLock) {
                pendingFile.parentFile?.mkdirs()
                val existing = if (pendingFile.exists()) {
                    pendingFile.readLines().filter { it.isNotBlank() }
                } else {
                    emptyList()
                }
                val updated = (existing + line).takeLast(1_000).joinToString(
                    separator = "\n",
                    postfix = "\n"
                )
                pendingFile.writeText(updated)
            }
        }.onFailure {
            println("[Analytics] pending_queue_write_failed error=${it::class.simpleName}: ${it.message}")
        }
    }

    /**
     * The file is read and deleted under the lock, so lines queued while the resend is running
     * land in a new file. Each line is re-posted as-is, with the token it was encoded with; any
     * that fail again are re-appended by postEvent.
     */
    private suspend fun resendPending() {
        val pendingLines = runCatching {
            synchronized(pendingLock) {
                if (!pendingFile.exists()) return@synchronized emptyList<String>()
                val lines = pendingFile.readLines().filter { it.isNotBlank() }
                pendingFile.delete()
                lines
            }
        }.getOrElse { emptyList() }

        if (pendingLines.isEmpty()) return
        println("[Analytics] resending ${pendingLines.size} queued events from previous sessions")
        pendingLines.forEach { line ->
            postEvent("queued_event", line)
        }
    }

    private fun loadOrCreateInstallId(): String {
        store.getStringOrNull("analytics.install_id")
            ?.takeIf { it.isNotBlank() }
            ?.let { return it }

        val generated = UUID.randomUUID().toString()
        store.putString("analytics.install_id", generated)
        isFirstInstall = true
        return generated
    }

    /**
     * A missing or non-numeric stored value is replaced with the current time, which resets the
     * day count to zero.
     */
    private fun loadOrCreateInstallEpoch(): Long {
        store.getStringOrNull("analytics.install_epoch_ms")
            ?.toLongOrNull()
            ?.let { return it }

        val now = System.currentTimeMillis()
        store.putString("analytics.install_epoch_ms", now.toString())
        return now
    }

    /**
     * A leftover marker whose process is gone or whose content cannot be parsed is reported as an
     * unclean exit. A marker whose pid still belongs to a live process, for example another
     * running instance, produces no event. The return inside runCatching leaves detectCrash
     * itself, because runCatching is inline.
     */
    private fun detectCrash() {
        runCatching {
            if (!sessionMarkerFile.exists()) return

            val marker = runCatching {
                json.decodeFromString<SessionMarker>(sessionMarkerFile.readText())
            }.getOrNull()

            val pid = marker?.pid
            val processAlive = pid != null && ProcessHandle.of(pid).map { it.isAlive }.orElse(false)
            if (!processAlive) {
                capture(
                    AnalyticsEvent.CRASH_DETECTED,
                    mapOf(
                        AnalyticsKey.CRASH_CATEGORY.key to "unclean_exit",
                        AnalyticsKey.PREVIOUS_SESSION_ID.key to marker?.sessionId
                    )
                )
            }
        }
    }

    private fun trackAppUpdate() {
        runCatching {
            val key = "analytics.last_app_version.${config.buildChannel}"
            val lastVersion = store.getStringOrNull(key)
            when {
                // The first recorded launch on a channel stores the version without emitting an
                // update event.
                lastVersion == null -> store.putString(key, config.appVersion)
                lastVersion != config.appVersion -> {
                    capture(
                        AnalyticsEvent.APP_UPDATED,
                        mapOf(
                            AnalyticsKey.FROM_VERSION.key to lastVersion,
                            AnalyticsKey.TO_VERSION.key to config.appVersion
                        )
                    )
                    store.putString(key, config.appVersion)
                }
            }
        }
    }

    private fun writeSessionMarker() {
        runCatching {
            sessionMarkerFile.parentFile?.mkdirs()
            sessionMarkerFile.writeText(
                json.encodeToString(
                    SessionMarker(
                        sessionId = sessionId,
                        appVersion = config.appVersion,
                        pid = ProcessHandle.current().pid()
                    )
                )
            )
        }
    }

    /**
     * Deletes the marker only if it still holds this session's id or cannot be read, so a marker
     * written by a newer instance survives this instance's exit.
     */
    private fun clearSessionMarker() {
        runCatching {
            val marker = runCatching {
                json.decodeFromString<SessionMarker>(sessionMarkerFile.readText())
            }.getOrNull()
            if (marker == null || marker.sessionId == sessionId) sessionMarkerFile.delete()
        }
    }

    private fun registerShutdownHook() {
        runCatching {
            // The hook also clears the marker on JVM exits that skip shutdown(); a normal exit
            // runs both paths.
            Runtime.getRuntime().addShutdownHook(Thread { clearSessionMarker() })
        }
    }

    private fun baseProperties(): Map<String, JsonElement> {
        val values = mutableMapOf<String, JsonElement>()

        values[AnalyticsKey.APP_VERSION.key] = JsonPrimitive(config.appVersion)
        values[AnalyticsKey.BUILD_CHANNEL.key] = JsonPrimitive(config.buildChannel)
        values[AnalyticsKey.IS_DEBUG.key] = JsonPrimitive(config.isDebug)

        values[AnalyticsKey.SESSION_ID.key] = JsonPrimitive(sessionId)

        // Ordering within a session and the screen the event happened on.
        values[AnalyticsKey.EVENT_SEQ.key] = JsonPrimitive(eventSequence.incrementAndGet())
        currentScreen?.let { values[AnalyticsKey.SCREEN.key] = JsonPrimitive(it) }

        // Static context of this install and platform.
        values[AnalyticsKey.STATIC_INFO.key] = buildJsonObject {
            // Platform details are resent in every event under one nested object instead of as
            // separate top-level keys.
            put(AnalyticsKey.SCHEMA_VERSION.key, 2)
            put(AnalyticsKey.SURFACE.key, "desktop")
            put(AnalyticsKey.INSTALL_ID.key, installId)
            put(AnalyticsKey.OS_FAMILY.key, osFamily())
            put(AnalyticsKey.OS_MAJOR.key, osMajor())
            put(AnalyticsKey.ARCH.key, System.getProperty("os.arch") ?: "")
            put(AnalyticsKey.LOCALE_LANGUAGE.key, Locale.getDefault().language)
        }

        return values
    }

    /**
     * Lifecycle properties attached only to app_started.
     */
    private fun lifecycleProperties(event: AnalyticsEvent): Map<String, JsonElement> {
        if (event != AnalyticsEvent.APP_STARTED) return emptyMap()

        // Integer division floors to whole days, so an install 47 hours old reports 1.
        val daysSinceInstall = (System.currentTimeMillis() - installEpochMs) / 86_400_000

        // $set updates the PostHog person-profile properties.
        return mapOf(
            AnalyticsKey.FIRST_OPEN.key to JsonPrimitive(isFirstInstall),
            AnalyticsKey.DAYS_SINCE_INSTALL.key to JsonPrimitive(daysSinceInstall),
            "\$set" to buildJsonObject {
                put(AnalyticsKey.APP_VERSION.key, config.appVersion)
                put(AnalyticsKey.BUILD_CHANNEL.key, config.buildChannel)
                put(AnalyticsKey.IS_DEBUG.key, config.isDebug)
                put(AnalyticsKey.OS_FAMILY.key, osFamily())
                put(AnalyticsKey.OS_MAJOR.key, osMajor())
                put(AnalyticsKey.ARCH.key, System.getProperty("os.arch") ?: "")
                put(AnalyticsKey.LOCALE_LANGUAGE.key, Locale.getDefault().language)
            }
        )
    }

    /**
     * "darwin" is tested before "win" because it contains "win" and would otherwise be classed as
     * windows. Unrecognized non-blank names such as "freebsd" are returned lowercased and
     * unchanged.
     */
    private fun osFamily(): String {
        val os = (System.getProperty("os.name") ?: "").lowercase(Locale.ROOT)
        return when {
            "mac" in os || "darwin" in os -> "macos"
            "win" in os -> "windows"
            "linux" in os -> "linux"
            os.isBlank() -> "unknown"
            else -> os
        }
    }

    private fun osMajor(): String {
        // Keeps the text before the first dot, so "10.15.7" gives "10"; a missing property becomes
        // "unknown".
        val version = System.getProperty("os.version")?.substringBefore('.')
        return version.orEmpty().ifBlank { "unknown" }
    }

    companion object
}
