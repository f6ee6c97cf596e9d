package com.quameren.desktop.analytics

/**
 * `KEY to value` pairs the key's wire name with the value, as AnalyticsKey.to does; the Java
 * method alone cannot be called infix.
 */
infix fun <T> AnalyticsKey.to(value: T): Pair<String, T> = this.key to value
