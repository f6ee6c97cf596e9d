package com.quameren.desktop.analytics

import com.quameren.desktop.platform.AppConfig

/**
 * Where and as whom PostHogAnalytics sends. Without a token nothing is sent.
 */
data class PostHogAnalyticsConfig(
    val projectToken: String?,
    val endpointUrl: String = DEFAULT_ENDPOINT,
    val appVersion: String = AppConfig.version,
    val buildChannel: String = AppConfig.channel,
    val isDebug: Boolean = AppConfig.version == "dev"
) {
    companion object {
        const val DEFAULT_ENDPOINT = "https://analytics.example/capture/"

        /**
         * The token comes from POSTHOG_PROJECT_TOKEN or POSTHOG_API_KEY (environment or .env);
         * the system property ipek.analytics.endpoint overrides the endpoint.
         */
        fun fromEnvironment(): PostHogAnalyticsConfig = PostHogAnalyticsConfig(
            projectToken = EnvReader.readFirstEnv("POSTHOG_PROJECT_TOKEN", "POSTHOG_API_KEY"),
            endpointUrl = System.getProperty("ipek.analytics.endpoint")?.trim()?.takeIf { it.isNotEmpty() }
                ?: DEFAULT_ENDPOINT
        )
    }
}
