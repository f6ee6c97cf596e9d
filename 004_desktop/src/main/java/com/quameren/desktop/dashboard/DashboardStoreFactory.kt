package com.quameren.desktop.dashboard

import com.quameren.desktop.core.HostPlatform

/**
 * Returns the keychain-backed store where the host supports it, otherwise the
 * unavailable store.
 */
object DashboardStoreFactory {
    /**
     * Only macOS gets the keychain store; every other host gets the unavailable one.
     */
    fun createStore(): KeyValueStore =
        if (HostPlatform.isMac()) MacKeychainCredentialStore() else UnavailableCredentialStore
}
