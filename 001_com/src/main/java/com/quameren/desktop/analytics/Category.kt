package com.quameren.desktop.analytics

/** Analytics events under the name the run screens use. */
typealias Category = AnalyticsEvent
