/*
 * Process-wide volatile flags that only this object can set.
 */
package com.quameren.desktop.core

object RuntimeFlags {
    @Volatile
    var offlineMode = false
        private set

    @Volatile
    var pollingEnabled = false
        private set
}
