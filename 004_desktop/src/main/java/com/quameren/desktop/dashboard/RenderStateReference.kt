package com.quameren.desktop.dashboard

/**
 * Asks the store for availability on every invocation instead of capturing one value.
 */
private class RenderStateReference(
    private val receiver: DashboardStore,
) : () -> DashboardAvailability {
    override fun invoke(): DashboardAvailability = receiver.availability()
}
