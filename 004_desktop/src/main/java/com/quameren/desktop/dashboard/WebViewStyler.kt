/*
 * Attaches one classpath stylesheet to each installed Scene and to popups owned by that scene's
 * window. Popups are styled when they join the global window list or when their owner becomes
 * tracked. install must run on the JavaFX thread, and the unsynchronized sets and flag rely on
 * that.
 */
package com.quameren.desktop.dashboard

import java.net.URL
import java.util.Collections
import java.util.WeakHashMap
import javafx.application.Platform
import javafx.collections.ListChangeListener
import javafx.scene.Scene
import javafx.stage.PopupWindow
import javafx.stage.Window

/**
 * App-owned JavaFX styling for dashboard WebView chrome. Every dashboard Scene and the popup
 * Scenes owned by its windows load this CSS.
 */
object WebViewStyler {
    fun install(scene: Scene): Scene {
        check(Platform.isFxApplicationThread()) {
            "Dashboard JavaFX styling must be installed on the JavaFX thread"
        }
        // A repeat install returns early, so listeners attach only once per scene.
        if (!styledScenes.add(scene)) return scene
        addStylesheet(scene)
        listenForWindows()
        // After a window change, later popups of the old window stay unstyled.
        scene.windowProperty().addListener { _, oldWindow, newWindow ->
            oldWindow?.let(styledWindows::remove)
            newWindow?.let(::styleWindow)
        }
        scene.window?.let(::styleWindow)
        return scene
    }

    private fun styleWindow(window: Window) {
        styledWindows.add(window)
        // Rescans popups that opened before their owner was tracked.
        Window.getWindows().forEach(::stylePopup)
    }

    private fun listenForWindows() {
        if (listening) return
        listening = true
        Window.getWindows().addListener(ListChangeListener<Window> { change ->
            while (change.next()) {
                if (change.wasAdded()) change.addedSubList.forEach(::stylePopup)
            }
        })
    }

    private fun stylePopup(window: Window) {
        val popup = window as? PopupWindow ?: return
        if (styledWindows.contains(popup.ownerWindow)) addStylesheet(popup.scene)
    }

    private fun addStylesheet(scene: Scene) {
        val url = stylesheetUrl().toExternalForm()
        // Skips the add when the URL is already present, so repeat calls never duplicate it.
        if (url !in scene.stylesheets) scene.stylesheets.add(url)
    }

    private fun stylesheetUrl(): URL {
        // Context class loader lookups take the path without its leading slash.
        val resource = WebViewStyler::class.java.getResource("/dashboard/dashboard-webview.css")
            ?: Thread.currentThread().contextClassLoader.getResource("/dashboard/dashboard-webview.css".removePrefix("/"))
        return checkNotNull(resource) {
            "Missing app-owned dashboard JavaFX stylesheet /dashboard/dashboard-webview.css"
        }
    }

    /**
     * Weak keys let closed scenes and windows be collected without explicit removal.
     */
    private val styledScenes: MutableSet<Scene> =
        Collections.newSetFromMap(WeakHashMap())

    private val styledWindows: MutableSet<Window> =
        Collections.newSetFromMap(WeakHashMap())

    private var listening = false
}
