/*
 * Exposes the analytics holder's distribution state as a no-argument function, asking the holder
 * again on every call.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.data.services.AnalyticsHolder

internal class DistributionStateProvider(private val holder: AnalyticsHolder) : () -> AnalyticsHolder.DistributionState {
    override fun invoke(): AnalyticsHolder.DistributionState = holder.distributionState()
}
