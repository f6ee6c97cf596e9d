package com.quameren.desktop.core

object ReleaseConfig {
    /**
     * A missing or blank version.txt resource yields "dev".
     */
    val version: String =
        ReleaseConfig::class.java
            .getResourceAsStream("/version.txt")
            ?.reader(Charsets.UTF_8)
            ?.use { it.readText() }
            ?.trim()
            ?.takeIf { it.isNotBlank() }
            ?: "dev"

    // The system properties ipek.updateManifestUrl, ipek.catalogBaseUrl and ipek.catalogPublicKeys
    // point the update feed, the catalog and the key it trusts elsewhere (e.g. a loopback stand-in);
    // the feed URL is read on each check.
    val latestManifestUrl: String get() = (System.getProperty("ipek.updateManifestUrl") ?: "https://updates.example/releases/latest-win.json").trim()
    val channel: String = "poc".trim()

    // Channels other than "stable" and "poc" get their own sub-path under the base URL.
    val baseUrl: String =
        (System.getProperty("ipek.catalogBaseUrl") ?: "https://downloads.example")
            .trim()
            .trimEnd('/')
            .let { root ->
                if (root.isEmpty() || channel.isBlank() || channel == "stable" || channel == "poc") root else "$root/$channel"
            }
    /**
     * Comma-separated, so more than one key can be listed; blank entries are dropped.
     */
    val publicKeys: List<String> =
        (System.getProperty("ipek.catalogPublicKeys") ?: "MCowBQYDK2VwAyEAVHN/bg8xfo++q71m1QOHd5S6jPuCBZ46myhfa4RJaOw=")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
    val dashboardUrl: String = "https://dashboard.example".trim().trimEnd('/')
}
