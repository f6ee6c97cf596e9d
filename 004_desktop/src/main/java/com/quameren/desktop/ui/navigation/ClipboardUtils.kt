/*
 * Places plain text on the system clipboard through AWT.
 */
package com.quameren.desktop.ui.navigation

import java.awt.Toolkit
import java.awt.datatransfer.Clipboard
import java.awt.datatransfer.StringSelection

fun copyToClipboard(text: String) {
    // Any failure is swallowed, so callers never learn whether the copy succeeded.
    try {
        val clipboard: Clipboard = Toolkit.getDefaultToolkit().systemClipboard
        val sel = StringSelection(text)
        clipboard.setContents(sel, null)
    } catch (_: Throwable) {
    }
}
