/*
 * Exposes a publication flag and builds page URLs from multi-valued parameters.
 */
package com.quameren.dashboard.sdk

interface CollectionHost {
    val publication: Boolean
    fun pageUrl(page: String, parameters: Map<String, List<String>>): String
}
