package com.quameren.desktop.launch

/** Outcome of starting up alongside other running copies. */
sealed interface LaunchResult {
    /** This process is the primary instance. */
    data class Primary(val coordinator: ProjectForwarder) : LaunchResult

    /** An already running copy was brought to the front. */
    data object FocusedExisting : LaunchResult

    /** Startup failed, described by [message]. */
    data class Failed(val message: String) : LaunchResult
}
