/*
 * Supplies the session's resolved artifact hash as a no-argument string function.
 */
package com.quameren.desktop.dashboard

internal class CurrentIdentityRef(private val s: DashboardSession) : () -> String {
        override fun invoke(): String = s.resolveArtifactHash()
    }
