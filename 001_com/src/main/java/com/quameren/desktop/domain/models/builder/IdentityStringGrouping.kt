/*
 * Groups strings by their own value, so equal strings share one group.
 */
package com.quameren.desktop.domain.models.builder

import kotlin.collections.Grouping

class IdentityStringGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
