/*
 * Keeps one volatile Frame reference that other code registers, and minimizes or restores that
 * frame. The reference is read on the caller's thread, and the frame is changed on the Swing event
 * thread.
 */
package com.quameren.desktop.ui

import java.awt.Desktop
import java.awt.Frame
import javax.swing.SwingUtilities

object WindowController {
    @Volatile
    private var window: Frame? = null

    fun getWindow(): Frame? = window

    fun setWindow(frame: Frame?) {
        window = frame
    }

    /**
     * Reports true when no window is registered.
     */
    fun isWindowActive(): Boolean = window?.isActive ?: true

    fun minimizeWindow() {
        val frame = window ?: return
        SwingUtilities.invokeLater { iconify(frame) }
    }

    fun restoreWindow() {
        val frame = window ?: return
        SwingUtilities.invokeLater { deiconifyAndFocus(frame) }
    }

    private fun iconify(frame: Frame) {
        frame.extendedState = frame.extendedState or Frame.ICONIFIED
    }

    private fun deiconifyAndFocus(frame: Frame) {
        // Clears only the iconified bit, so any maximized bits survive; failures from
        // requestForeground are ignored.
        frame.extendedState = frame.extendedState and Frame.ICONIFIED.inv()
        frame.toFront()
        frame.requestFocus()
        runCatching { Desktop.getDesktop().requestForeground(true) }
    }
}
