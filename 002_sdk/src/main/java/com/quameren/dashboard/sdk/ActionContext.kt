package com.quameren.dashboard.sdk

/**
 * The settings available to an action when it is invoked.
 *
 * [setting] returns null for a setting that has no value.
 */
interface ActionContext {
    /**
     * Null means the setting has no value, so each caller supplies its own fallback.
     */
    fun setting(name: String): String?
}
