package com.quameren.desktop.dashboard

/** A value that stops being considered current after a fixed instant. */
internal data class Expiring<out T>(
    val value: T,
    val expiresAt: Long,
)
