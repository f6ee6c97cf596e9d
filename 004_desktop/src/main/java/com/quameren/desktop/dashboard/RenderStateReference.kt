/*
 * Wraps a session as a function that resolves its dashboard availability on each call.
 */
package com.quameren.desktop.dashboard

internal class RenderStateReference(
    private val receiver: DashboardSession,
) : () -> DashboardAvailability {
    override fun invoke(): DashboardAvailability = receiver.resolveSource()
}
