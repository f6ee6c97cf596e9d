package com.quameren.desktop.ui.navigation

import androidx.compose.ui.platform.UriHandler

/** Passes a URI on to [delegate] only when it is accepted as an external URL; other URIs are ignored. */
internal class GuardedUriHandler(private val delegate: UriHandler) : UriHandler {
    override fun openUri(uri: String) {
        // The check runs on every call, so a rejected URI never reaches delegate and no error is
        // raised.
        if (isExternalUrl(uri)) delegate.openUri(uri)
    }
}
