/*
 * Holds the outcome of driving one dashboard page, with a status string deciding how it is
 * reported. isOk is true only for "ok". describe builds a one-line summary from the page, its
 * sorted query string and the status or first error.
 */
package com.quameren.desktop.dashboard

/**
 * Result of driving one page.
 */
data class DashboardViewRun(
    val state: DashboardViewState,
    val status: String,
    val renderMillis: Long? = null,
    val nodes: Int? = null,
    val errors: List<DashboardViewError> = emptyList(),
    val text: String? = null,
    val html: String? = null,
    val datasetsRequested: List<String> = emptyList(),
    /** Requested datasets that were not available. */
    val unavailableDatasets: List<String> = emptyList(),
    @JvmField
    val registeredPages: List<String> = emptyList(),
    val elapsedMillis: Long = 0L,
    val warnings: List<DashboardViewError> = emptyList(),
) {
    val isOk: Boolean get() = status == "ok"

    fun describe(): String = buildString {
        append("page '").append(state.page).append('\'')
        if (state.params.isNotEmpty()) append(" (").append(state.toQueryString()).append(')')
        append(": ")
        // Uses only the first line of the first error's message, up to 300 characters, and falls
        // back to a fixed phrase when there is no error or message.
        append(
            when (status) {
                "timeout" ->
                    "did not finish drawing within the time limit " +
                        "(a script that never returns, or data that never loaded)"
                "engine_unavailable" ->
                    errors.firstOrNull()?.message?.lineSequence()?.first()?.take(300)
                        ?: "the web engine could not start on this computer"
                else -> errors.firstOrNull()?.let { "${it.kind} error${it.message?.let { m -> ": " + m.lineSequence().first().take(300) } ?: ""}" } ?: "failed"
            }
        )
    }
}
