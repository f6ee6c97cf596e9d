package com.quameren.desktop.ui.window

import com.quameren.desktop.core.HostPlatform
import javax.swing.JRootPane

/**
 * Styles the main window's root pane for the host platform: on macOS the content is drawn under a
 * transparent title bar with no title text; other platforms keep their system decorations.
 * Closing the returned handle puts back the values the root pane had before.
 */
object WindowStyler {
    private val macTitleBarProperties = mapOf(
        "apple.awt.fullWindowContent" to true,
        "apple.awt.transparentTitleBar" to true,
        "apple.awt.windowTitleVisible" to false,
    )

    fun install(rootPane: JRootPane): AutoCloseable {
        if (!HostPlatform.isMacOs()) return AutoCloseable {}
        val previous = macTitleBarProperties.keys.associateWith { rootPane.getClientProperty(it) }
        macTitleBarProperties.forEach { (key, value) -> rootPane.putClientProperty(key, value) }
        return AutoCloseable {
            previous.forEach { (key, value) -> rootPane.putClientProperty(key, value) }
        }
    }
}
