/*
 * Exposes the receiver's onCancel as a no-argument Function0 callback.
 */
package com.quameren.desktop.ui.screens.workflow

internal class CancelFunctionRef(
    private val receiver: BuilderScreenActions,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.onCancel()
}
