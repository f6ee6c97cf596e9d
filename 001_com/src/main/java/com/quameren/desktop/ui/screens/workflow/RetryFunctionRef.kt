/*
 * Exposes the receiver's onRetry as a no-argument Function0 callback.
 */
package com.quameren.desktop.ui.screens.workflow

internal class RetryFunctionRef(
    private val receiver: BuilderScreenActions,
) : Function0<Unit> {
    override fun invoke(): Unit = receiver.onRetry()
}
