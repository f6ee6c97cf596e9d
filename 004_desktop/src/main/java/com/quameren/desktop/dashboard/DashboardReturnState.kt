package com.quameren.desktop.dashboard

import java.net.URLEncoder

/** A dashboard page together with its query parameters. */
data class DashboardReturnState(val page: String, val params: Map<String, List<String>>) {
    /**
     * Builds the relative dashboard URL for this page.
     *
     * Parameters are sorted by key and percent-encoded, with spaces as `%20`;
     * the query is left out when there are no parameters.
     */
    fun toUrl(): String {
        // Sorting makes the URL independent of map order; each value becomes its own key=value
        // pair.
        val encodedParams = params
            .toSortedMap()
            .flatMap { (key, values) -> values.map { value -> "${key.encodeParam()}=${value.encodeParam()}" } }
            .joinToString("&")
        val query = if (encodedParams.isEmpty()) "" else "?$encodedParams"
        return "../app/${page.encodeParam()}$query"
    }

    /**
     * A literal '+' encodes as %2B, so only spaces become %20: "a b+" gives "a%20b%2B".
     */
    private fun String.encodeParam(): String =
        URLEncoder.encode(this, Charsets.UTF_8).replace("+", "%20")
}
