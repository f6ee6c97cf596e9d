package com.quameren.dashboard.sdk

/** A request to move the app to another page. */
data class Navigation(val page: String, val parameters: Map<String, String> = emptyMap())
