/*
 * Groups strings with each string as its own key, so each distinct value becomes one group.
 */
package com.quameren.desktop.domain.models.builder

import kotlin.collections.Grouping

class StringKeyGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
