package com.quameren.desktop.dashboard

/**
 * Capability surface that [WebViewLinkController] requires to decide which dashboard
 * links may be opened and to open them in the system browser.
 *
 * Bundle links are disallowed unless an implementation opts in.
 */
interface DashboardBridge {
    fun isAllowedUri(uri: java.net.URI): Boolean

    fun openUri(uri: java.net.URI)

    /**
     * Default false means bundle-frame links never get the context menu; a throw also counts as
     * false.
     */
    fun isAllowedBundle(
        href: String,
        frameId: String?,
    ): Boolean = false
}
