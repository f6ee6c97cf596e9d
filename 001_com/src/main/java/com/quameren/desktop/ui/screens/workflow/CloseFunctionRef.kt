/*
 * Exposes the receiver's onClose as a no-argument Function0 callback.
 */
package com.quameren.desktop.ui.screens.workflow

internal class CloseFunctionRef(
    private val receiver: BuilderScreenActions,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.onClose()
}
