package com.quameren.desktop.dashboard

import java.net.URLEncoder

/**
 * A page plus its query parameters.
 * [toQueryString] renders them sorted by key, with keys and values
 * percent-encoded.
 */
data class DashboardViewState(
    val page: String,
    val params: Map<String, List<String>> = emptyMap(),
) {
    /**
     * A key with several values yields one pair per value; a key with an empty list yields none.
     */
    fun toQueryString(): String =
        params.toSortedMap()
            .flatMap { (key, values) -> values.map { "${encode(key)}=${encode(it)}" } }
            .joinToString("&")

    /**
     * URLEncoder writes spaces as "+"; a literal plus is already "%2B", so "a b+c" becomes
     * "a%20b%2Bc".
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")
}
