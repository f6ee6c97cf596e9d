package com.quameren.desktop.dashboard

import com.quameren.desktop.core.ReleaseConfig
import java.net.URI
import java.util.Locale

object HostedDashboardFactory {
    fun connect(
        url: String = ReleaseConfig.dashboardUrl,
        store: KeyValueStore = DashboardStoreFactory.createStore(),
    ): HostedDashboardClient {
        // A malformed URL or one with no host becomes null, so both end in the "not configured"
        // error below instead of a parse exception.
        val parsedHost = runCatching { URI(url).host }.getOrNull()
        val normalizedHost = parsedHost?.lowercase(Locale.ROOT)
        // The host must be 1 to 253 characters of lowercase letters, digits, dots or hyphens; it
        // is checked before any client is handed out.
        if (normalizedHost == null || !normalizedHost.matches(Regex("[a-z0-9.-]{1,253}"))) {
            throw DashboardException("Ipek hosted dashboards are not configured in this build.")
        }
        // The hosting service can't be reached from this build: the stand-in answers every call
        // with PROVIDER_UNAVAILABLE.
        return UnavailableHostedDashboardClient()
    }
}
