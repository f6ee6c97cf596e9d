/*
 * Forwards each invocation to the receiver's onClose, just as CloseFunctionRef does.
 */
package com.quameren.desktop.ui.screens.workflow

internal class CloseFunctionRefAlt(
    private val receiver: BuilderScreenActions,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.onClose()
}
