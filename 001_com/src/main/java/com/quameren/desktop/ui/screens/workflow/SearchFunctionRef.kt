/*
 * Adapts a BuilderScreenActions so that a String callback forwards to onSearch.
 */
package com.quameren.desktop.ui.screens.workflow

internal class SearchFunctionRef(
    private val receiver: BuilderScreenActions,
) : Function1<String, Unit> {
    override fun invoke(p1: String): Unit = receiver.onSearch(p1)
}
