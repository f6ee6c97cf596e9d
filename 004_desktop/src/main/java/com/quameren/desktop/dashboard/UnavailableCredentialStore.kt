package com.quameren.desktop.dashboard

/**
 * Every read, write and remove throws DashboardException; nothing is ever stored or
 * returned.
 */
internal object UnavailableCredentialStore : KeyValueStore {

    override fun read(key: String): String? = fail()

    override fun write(key: String, value: String) = fail()

    override fun remove(key: String) = fail()

    private fun fail(): Nothing =
        throw DashboardException(
            "Secure dashboard-publisher credential storage is not available for this operating system in this build.",
        )
}
