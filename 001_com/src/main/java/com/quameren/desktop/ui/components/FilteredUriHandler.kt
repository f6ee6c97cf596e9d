package com.quameren.desktop.ui.components

import androidx.compose.ui.platform.UriHandler

/**
 * [UriHandler] that forwards a URI to its delegate only when
 * [SchemaMigrator.isAllowedUri] accepts it.
 */
class FilteredUriHandler(private val delegate: UriHandler) : UriHandler {
    override fun openUri(uri: String) {
        // A rejected URI is silently dropped, with no error or fallback.
        if (SchemaMigrator.isAllowedUri(uri)) {
            delegate.openUri(uri)
        }
    }
}
