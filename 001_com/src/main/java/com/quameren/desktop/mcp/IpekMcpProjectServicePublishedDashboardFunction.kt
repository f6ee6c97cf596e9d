/*
 * Wraps a dashboard repository as a no-argument function that returns its render options, which
 * may be null.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.dashboard.DashboardRepository
import com.quameren.desktop.dashboard.RenderOptions

private class IpekMcpProjectServicePublishedDashboardFunction(
    private val receiver: DashboardRepository,
) : () -> RenderOptions? {
    override fun invoke(): RenderOptions? = receiver.renderOptions()
}
