package com.quameren.desktop.platform

/**
 * Baked-in application configuration values.
 * These are compiled into the binary and cannot be changed at runtime.
 */
object AppConfig {
    /**
     * A missing resource or a blank file both give "dev".
     */
    val version: String = run {
        val stream = this::class.java.getResourceAsStream("/version.txt")
        stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }?.trim()?.ifBlank { "dev" } ?: "dev"
    }

    /** Update feed URL; the system property ipek.updateManifestUrl overrides it. */
    val updateUrl: String = (System.getProperty("ipek.updateManifestUrl") ?: "https://releases.example/releases/latest-mac.json").trim()

    val channel: String = "poc".trim()

    /** CDN base URL, with the channel appended unless it is blank, "stable" or "poc". */
    val cdnBaseUrl: String = run {
        val base = (System.getProperty("ipek.catalogBaseUrl") ?: "https://cdn.example").trim().trimEnd('/')
        when {
            base.isEmpty() -> ""
            channel.isNotBlank() && channel != "stable" && channel != "poc" -> "$base/$channel"
            else -> base
        }
    }

    /** Base64 public keys, read from a comma-separated list (system property ipek.catalogPublicKeys). */
    val trustedKeys: List<String> =
        (System.getProperty("ipek.catalogPublicKeys") ?: "MCowBQYDK2VwAyEAVHN/bg8xfo++q71m1QOHd5S6jPuCBZ46myhfa4RJaOw=")
            .split(",").map { it.trim() }.filter { it.isNotEmpty() }

    /** Dashboard base URL without a trailing slash. */
    val dashboardUrl: String = "https://dashboard.example".trim().trimEnd('/')
}
