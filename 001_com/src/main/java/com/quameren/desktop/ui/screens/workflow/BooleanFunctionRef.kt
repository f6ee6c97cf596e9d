/*
 * Adapts a BuilderScreenActions so that a Boolean callback forwards to its setFlag.
 */
package com.quameren.desktop.ui.screens.workflow

internal class BooleanFunctionRef(
    private val receiver: BuilderScreenActions,
) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean): Unit = receiver.setFlag(p1)
}
