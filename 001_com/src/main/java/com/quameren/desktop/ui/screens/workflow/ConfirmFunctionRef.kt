/*
 * Exposes the receiver's onConfirm as a no-argument Function0 callback.
 */
package com.quameren.desktop.ui.screens.workflow

internal class ConfirmFunctionRef(
    private val receiver: BuilderScreenActions,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.onConfirm()
}
