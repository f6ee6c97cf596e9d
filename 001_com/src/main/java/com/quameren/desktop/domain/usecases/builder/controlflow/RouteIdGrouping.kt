/*
 * Lets route paths be aggregated through a Kotlin Grouping keyed by each path's id; for example,
 * eachCount reveals repeated ids.
 */
package com.quameren.desktop.domain.usecases.builder.controlflow

import com.quameren.desktop.domain.models.builder.RoutePath

internal class RouteIdGrouping(private val source: Iterable<RoutePath>) : Grouping<RoutePath, String> {
    override fun sourceIterator(): Iterator<RoutePath> = source.iterator()

    override fun keyOf(element: RoutePath): String = element.id
}
