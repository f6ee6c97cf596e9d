/*
 * Holds an asset's bytes and content type, plus an optional Content-Security-Policy string.
 */
package com.quameren.desktop.dashboard

import io.ktor.http.ContentType

data class DashboardAsset(
    val bytes: ByteArray,
    val contentType: ContentType,
    val contentSecurityPolicy: String? = null
)
