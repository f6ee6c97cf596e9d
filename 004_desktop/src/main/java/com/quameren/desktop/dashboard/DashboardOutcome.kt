/*
 * Models the three results of a dashboard action: a redirect to a page, a message or a
 * confirmation. Internal constructors let only this module create them, while any caller can read
 * and match on them.
 */
package com.quameren.desktop.dashboard

/** Result of a dashboard action. */
sealed interface DashboardOutcome {

    /**
     * `parameters` defaults to empty. `stateParameters` allows several values per key and is null
     * when no state is passed.
     */
    data class Redirect internal constructor(
        val page: String,
        val parameters: Map<String, String> = emptyMap(),
        val noticeToken: String? = null,
        val stateParameters: Map<String, List<String>>? = null
    ) : DashboardOutcome

    data class Message internal constructor(val messageToken: String) : DashboardOutcome

    data class Confirm internal constructor(val intentToken: String) : DashboardOutcome
}
