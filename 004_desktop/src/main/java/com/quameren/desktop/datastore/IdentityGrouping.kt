/*
 * Groups Int values by their own value; for example, eachCount() over [3, 3, 5] gives {3=2, 5=1}.
 */
package com.quameren.desktop.datastore

import kotlin.collections.Grouping

class IdentityGrouping(private val source: Iterable<Int>) : Grouping<Int, Int> {

    @Override
    override fun keyOf(element: Int): Int {
        return element
    }

    @Override
    override fun sourceIterator(): Iterator<Int> {
        return source.iterator()
    }
}
