package com.quameren.desktop.analytics

/**
 * Records usage events and exception reports. Properties map wire names (AnalyticsKey.key) to
 * plain values; the tracker turns them into JSON.
 */
interface AnalyticsTracker {
    fun capture(event: AnalyticsEvent, properties: Map<String, Any?>)

    /**
     * The name callers use: [capture] with keys given as AnalyticsKey or as wire names, since a
     * `KEY to value` pair outside this package keeps the enum as its key.
     */
    fun track(event: AnalyticsEvent, properties: Map<*, Any?> = emptyMap<String, Any?>()) {
        val named = LinkedHashMap<String, Any?>()
        properties.forEach { (key, value) -> named[if (key is AnalyticsKey) key.key else key.toString()] = value }
        capture(event, named)
    }

    fun captureException(
        throwable: Throwable,
        properties: Map<String, Any?> = emptyMap(),
        event: AnalyticsEvent? = null,
        handled: Boolean = true,
        fingerprint: String? = null
    )

    /** The name callers use for [captureException], with keys given as in [track]. */
    fun track(throwable: Throwable, properties: Map<*, Any?>, event: AnalyticsEvent? = null) {
        val named = LinkedHashMap<String, Any?>()
        properties.forEach { (key, value) -> named[if (key is AnalyticsKey) key.key else key.toString()] = value }
        captureException(throwable, named, event)
    }

    /** Waits for the sends already started. */
    suspend fun flush()

    /** Flushes for a short while and clears this session's marker. */
    fun shutdown()
}

/** Records nothing; the default where no tracker is handed in. */
object NoopAnalytics : AnalyticsTracker {
    override fun capture(event: AnalyticsEvent, properties: Map<String, Any?>) = Unit

    override fun captureException(
        throwable: Throwable,
        properties: Map<String, Any?>,
        event: AnalyticsEvent?,
        handled: Boolean,
        fingerprint: String?
    ) = Unit

    override suspend fun flush() = Unit

    override fun shutdown() = Unit
}
