package com.quameren.dashboard.sdk

/** How current a dashboard's data is: just read, served from a cache, known to be old, or not known. */
enum class FreshnessStatus { FRESH, CACHED, STALE, UNKNOWN }
