package com.quameren.desktop.dashboard

/**
 * An empty set means no host's links are treated as external.
 */
internal data class DashboardPublicationMarkupPolicy(
    /**
     * Host names whose links are treated as external.
     */
    val externalLinkHosts: Set<String>,
)
