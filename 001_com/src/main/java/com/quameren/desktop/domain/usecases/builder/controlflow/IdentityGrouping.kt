/*
 * Groups strings by themselves, so eachCount counts how often each string occurs.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

internal class IdentityGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    override fun keyOf(element: String): String = element
}
