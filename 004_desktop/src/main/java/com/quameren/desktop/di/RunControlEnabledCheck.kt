/*
 * Exposes the run-control flag from the settings store as a zero-argument boolean function.
 */
package com.quameren.desktop.di

import com.quameren.desktop.mcp.IpekMcpSettingsStore

class RunControlEnabledCheck(
    private val receiver: IpekMcpSettingsStore,
) : () -> Boolean {

    override fun invoke(): Boolean {
        return receiver.isRunControlEnabled()
    }
}
