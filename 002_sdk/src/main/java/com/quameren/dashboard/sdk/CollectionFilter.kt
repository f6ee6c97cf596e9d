/*
 * Builds a token filter on a text column; the key goes to CollectionRules.requireKey before the
 * column name is checked.
 */
package com.quameren.dashboard.sdk

sealed class CollectionFilter private constructor(val key: String) {
    class Tokens(key: String, val field: CollectionField.Text) : CollectionFilter(key)

    companion object {
        fun tokens(key: String, column: String): Tokens {
            CollectionRules.requireKey(key, "filter")
            return Tokens(key, CollectionField.text(column))
        }
    }
}
