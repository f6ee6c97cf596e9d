/*
 * Adapts the automation runtime to a no-argument function, and each call wakes the runtime.
 */
package com.quameren.desktop.di

import com.quameren.desktop.automation.runtime.AutomationRuntime

private class WakeAutomationRuntime(
    private val runtime: AutomationRuntime,
) : () -> Unit {
    override fun invoke() {
        runtime.wake()
    }
}
