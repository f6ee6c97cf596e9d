package com.quameren.desktop.dashboard

import java.net.URI

/**
 * [DashboardBridge] that allows a URL only when the bundle with the given id lists it and the
 * parsed URI passes the allowed-URI check; a failing check denies the URL.
 */
internal class ScopedUriPolicy(private val s: DashboardSession) : DashboardBridge {
    private val actions = s.actionDispatcher

    override fun isAllowedBundle(url: String, bundleId: String?): Boolean {
        // A null or empty id, an unknown bundle, an unlisted URL or an unparsable URL all deny.
        if (bundleId.isNullOrEmpty()) return false
        val bundle = s.pageSource.findPage(bundleId)
            ?: return false
        // Exact string match against the listed entries, made before any parsing.
        if (url !in bundle.externalLinkHosts) return false
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        // Even when listed, the URI must also pass the allowed-URI check.
        return runCatching { s.actionDispatcher.isAllowedUri(uri) }.getOrDefault(false)
    }

    override fun isAllowedUri(uri: URI): Boolean = actions.isAllowedUri(uri)

    override fun openUri(uri: URI) {
        actions.openUri(uri)
    }
}
