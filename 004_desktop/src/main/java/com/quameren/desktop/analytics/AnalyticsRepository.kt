package com.quameren.desktop.analytics

/** The app module's name for the tracker that sends to the analytics endpoint. */
typealias AnalyticsRepository = PostHogAnalytics
