/*
 * Carries one device sign-in's codes, verification URL, poll interval and expiry.
 */
package com.quameren.desktop.dashboard

data class HostedDashboardSignIn(
    val verificationUrl: String,
    val userCode: String,
    val deviceCode: String,
    val codeVerifier: String,
    val pollIntervalSeconds: Long,
    val expiresAt: Long,
)
