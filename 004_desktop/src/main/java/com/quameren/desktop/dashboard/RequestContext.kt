package com.quameren.desktop.dashboard

/** The parts of one incoming request that [RequestSecurityChecker] judges; each is null when absent. */
class RequestContext(
    private val host: String?,
    private val origin: String?,
    private val fetchSite: String?,
    private val token: String?,
) {
    fun host(): String? = host

    fun origin(): String? = origin

    fun fetchSite(): String? = fetchSite

    /** The session token taken from the `/d/{token}/` path segment. */
    fun session(): String? = token
}
