/*
 * Adapts a BuilderScreenActions so that a String callback forwards to onFilter.
 */
package com.quameren.desktop.ui.screens.workflow

internal class FilterFunctionRef(
    private val receiver: BuilderScreenActions,
) : Function1<String, Unit> {
    override fun invoke(p1: String): Unit = receiver.onFilter(p1)
}
