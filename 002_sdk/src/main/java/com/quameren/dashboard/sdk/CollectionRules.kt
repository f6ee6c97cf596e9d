/*
 * Holds size limits and id patterns for collections. requireKey checks a key against KEY and then
 * against ViewState's reserved query keys, throwing IllegalArgumentException if either check
 * fails.
 */
package com.quameren.dashboard.sdk

import kotlin.text.Regex

public object CollectionRules {
    public const val DEFAULT_PAGE_SIZE: Int = 50
    public const val MAX_PAGE_SIZE: Int = 500
    public const val DEFAULT_MAX_ROWS: Int = 2_000
    public const val MAX_ROWS: Int = 10_000
    public const val MAX_VARIANT_VALUES: Int = 20
    public const val MAX_FILTER_VALUES: Int = 50
    public const val MAX_SEARCH_CHARS: Int = 200

    /**
     * A lowercase letter followed by up to 39 lowercase letters, digits or hyphens, so 1-40
     * characters in all.
     */
    public val KEY: Regex = Regex("[a-z][a-z0-9-]{0,39}")
    public val ROW_ID: Regex = Regex("[A-Za-z0-9_.:-]{1,120}")
    public val TOKEN: Regex = Regex("[A-Za-z0-9_.:-]{1,80}")
    public const val MAX_ID_CHARS: Int = 120

    public fun requireKey(value: String, kind: String) {
        require(KEY.matches(value)) { "A collection $kind id must be a lowercase slug of 1-40 characters: '$value'" }
        require(value !in ViewState.RESERVED_QUERY_KEYS) { "A collection $kind id cannot be the reserved key '$value'" }
    }
}
