/*
 * Lets links in the dashboard WebView be opened in the system browser or through a context menu,
 * using mouse listeners on three documents: the main page, the authored-view iframe and the bundle
 * iframe. A mousedown stores a pending URI for right-clicks and, on macOS, ctrl-clicks; the
 * WebView's context-menu handler then reads that URI and shows a menu. A plain left click that
 * resolves to a URI the bridge allows cancels the page's own handling and opens the URI
 * asynchronously, skipping repeats within one second. bindDocument must be called for each newly
 * loaded main document, and a load listener re-binds the bundle frame after it navigates.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.core.HostPlatform
import java.net.URI
import java.util.concurrent.CompletableFuture
import javafx.event.ActionEvent
import javafx.scene.control.ContextMenu
import javafx.scene.control.MenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.input.Clipboard
import javafx.scene.input.ClipboardContent
import javafx.scene.input.ContextMenuEvent
import javafx.scene.web.WebView
import org.w3c.dom.Document
import org.w3c.dom.Node
import org.w3c.dom.events.Event
import org.w3c.dom.events.EventListener
import org.w3c.dom.events.EventTarget
import org.w3c.dom.events.MouseEvent
import org.w3c.dom.html.HTMLIFrameElement
import org.w3c.dom.views.DocumentView

/**
 * Routes dashboard link gestures to [DashboardLinks] and delegates browser opening to
 * [DashboardBridge]. Bound to the main page, the inline authored-view frame, and the
 * bundle view frame.
 */
internal class WebViewLinkController(
    private val webView: WebView,
    private val panelId: Int,
    private val bridge: DashboardBridge,
) {
    /**
     * One menu is reused; its items are replaced each time it is shown.
     */
    private val contextMenu = ContextMenu()
    /**
     * Written by the mousedown listeners and read by the context-menu handler, which fires after
     * them; null means no link menu for this gesture.
     */
    var pendingUri: URI? = null
        private set
    /**
     * Together with lastOpenTime, suppresses a repeat open of the same URI within one second.
     */
    private var lastOpenedUri: URI? = null
    private var lastOpenTime = 0L

    /**
     * Listeners are kept as fields so every bind passes the same objects; by DOM rules, adding an
     * identical listener with the same type and capture flag again has no effect.
     */
    private val mainMouseDownListener = EventListener { onMainMouseDown(it) }
    private val mainClickListener = EventListener { onMainClick(it) }
    private val authoredMouseDownListener = EventListener { onAuthoredMouseDown(it) }
    private val authoredClickListener = EventListener { onAuthoredClick(it) }
    private val frameMouseDownListener = EventListener { onFrameMouseDown(it) }
    private val frameClickListener = EventListener { onFrameClick(it) }
    private val frameLoadListener = EventListener { onFrameLoad(it) }
    private var viewFrame: HTMLIFrameElement? = null

    private companion object {
        val ctrlClickEnabled = HostPlatform.isMacOs()
    }

    init {
        // Keyboard-triggered menus ignore the pending URI because it came from a mouse press. The
        // pending URI is cleared before use so it cannot leak into a later menu. The event is
        // consumed only for a link, so other targets keep the WebView's default menu.
        webView.addEventHandler(ContextMenuEvent.CONTEXT_MENU_REQUESTED) { e ->
            val uri = pendingUri.takeIf { !e.isKeyboardTrigger }
            clearPending()
            if (uri != null) {
                showContextMenu(uri, e.screenX, e.screenY)
                e.consume()
            }
        }
    }

    /**
     * If the bundle frame is absent, viewFrame becomes null and resolveBundleLink then passes a
     * null frame id to the bridge.
     */
    fun bindDocument(doc: Document?) {
        clearPending()
        attachListeners(doc, mainMouseDownListener, mainClickListener)

        val authored = doc?.getElementById("ipek-authored-view") as? HTMLIFrameElement
        authored?.contentDocument?.let { attachListeners(it, authoredMouseDownListener, authoredClickListener) }

        val frame = doc?.getElementById("ipek-view") as? HTMLIFrameElement
        if (frame != null) {
            (frame as? EventTarget)?.addEventListener("load", frameLoadListener, false)
            frame.contentDocument?.let { attachListeners(it, frameMouseDownListener, frameClickListener) }
        }
        viewFrame = frame
    }

    fun clearPending() {
        pendingUri = null
        contextMenu.hide()
    }

    private fun attachListeners(
        doc: Document?,
        mouseDown: EventListener,
        click: EventListener,
    ) {
        // Listeners go on the window, not the document, in the capture phase, so they run before
        // the page's own handlers. A null document or one without a view is skipped.
        val target = ((doc as? DocumentView)?.defaultView
            ?: return) as? EventTarget
            ?: return
        target.addEventListener("mousedown", mouseDown, true)
        target.addEventListener("click", click, true)
    }

    private fun resolveLink(node: Node?): URI? =
        DashboardLinks.parseUri(DashboardLinks.findHref(node))

    private fun resolveFromPayload(node: Node?): URI? =
        DashboardLinks.parseUri(DashboardLinks.resolveHostTarget(node, ::readViewPayload))

    private fun resolveBundleLink(node: Node?): URI? {
        // The frame's data-ipek-bundle attribute is passed to the bridge. A throwing bridge counts
        // as a refusal. The returned URI is built from the trimmed href only after parseUri
        // accepts it.
        val href = DashboardLinks.findIpekLinkHref(node) ?: return null
        val frameId = viewFrame?.getAttribute("data-ipek-bundle")
        val allowed = runCatching { bridge.isAllowedBundle(href, frameId) }.getOrDefault(false)
        return if (allowed) DashboardLinks.parseUri(href)?.let { runCatching { URI(href.trim()) }.getOrNull() } else null
    }

    private fun readViewPayload(): String? {
        // The payload is read from the main engine document, even when the click happened in the
        // authored iframe.
        val document = webView.engine.document ?: return null
        val payload = document.getElementById("ipek-view-payload")
        return payload?.textContent
    }

    private fun rememberTarget(event: Event, resolver: (Node?) -> URI?) {
        val mouseEvent = event as? MouseEvent ?: return
        // Button 2 (right) or a macOS ctrl-click resolves a target; any other press, such as a
        // plain left press, resets pendingUri to null.
        pendingUri = if (mouseEvent.button.toInt() != 2 && !isCtrlClick(mouseEvent)) {
            null
        } else {
            resolver(mouseEvent.target as? Node)
        }
    }

    private fun handleLinkClick(
        event: Event,
        resolver: (Node?) -> URI?,
    ) {
        val mouseEvent = event as? MouseEvent ?: return
        // Ctrl-clicks are stopped here so neither the page nor default navigation acts on them;
        // the context menu takes over.
        if (isCtrlClick(mouseEvent)) {
            event.preventDefault()
            event.stopPropagation()
            return
        }
        if (mouseEvent.button.toInt() != 0) return
        val uri = resolver(mouseEvent.target as? Node) ?: return
        // Links the bridge refuses, or where the bridge throws, keep their default page behaviour.
        val allowed = runCatching { bridge.isAllowedUri(uri) }.getOrDefault(false)
        if (allowed) {
            event.preventDefault()
            event.stopPropagation()
            val now = System.nanoTime()
            // For example, a click at 0 s opens the URI, a second click on the same URI at 0.4 s
            // is ignored, and one at 1.2 s opens it again.
            if (uri == lastOpenedUri && now - lastOpenTime < 1_000_000_000L) return
            lastOpenedUri = uri
            lastOpenTime = now
            openInBrowser(uri)
        }
    }

    private fun showContextMenu(uri: URI, x: Double, y: Double) {
        // The header shows the host/path key; it is disabled, and mnemonic parsing is off so
        // underscores appear literally.
        val hostItem = MenuItem(DashboardLinks.hostPathKey(uri))
        hostItem.isMnemonicParsing = false
        hostItem.isDisable = true
        contextMenu.items.setAll(
            hostItem,
            SeparatorMenuItem(),
            MenuItem("Open in browser").apply {
                setOnAction { openFromMenu(uri, it) }
            },
            MenuItem("Copy link").apply {
                setOnAction { copyLinkToClipboard(uri, it) }
            },
        )
        contextMenu.show(webView, x, y)
    }

    private fun openInBrowser(uri: URI) {
        DashboardFxLog.getLogger().info { openingMessage(uri) }
        // Opening runs off the FX thread in the common pool and is not awaited; only the
        // completion callback reports the outcome.
        CompletableFuture.runAsync { openViaBridge(uri) }.whenComplete { _, error ->
            onOpenFinished(uri, error)
        }
    }

    /**
     * Requiring button 0 keeps a ctrl plus right-click a normal right-click.
     */
    private fun isCtrlClick(event: MouseEvent): Boolean =
        ctrlClickEnabled && event.ctrlKey && event.button.toInt() == 0

    private fun allowedOrNull(uri: URI?): URI? =
        uri?.takeIf { runCatching { bridge.isAllowedUri(it) }.getOrDefault(false) }

    /**
     * Main and authored mousedowns check isAllowedUri; the bundle frame relies on isAllowedBundle
     * inside resolveBundleLink.
     */
    private fun onMainMouseDown(event: Event) = rememberTarget(event) { allowedOrNull(resolveLink(it)) }
    private fun onMainClick(event: Event) = handleLinkClick(event, ::resolveLink)
    private fun onAuthoredMouseDown(event: Event) = rememberTarget(event) { allowedOrNull(resolveFromPayload(it)) }
    private fun onAuthoredClick(event: Event) = handleLinkClick(event, ::resolveFromPayload)
    private fun onFrameMouseDown(event: Event) = rememberTarget(event, ::resolveBundleLink)
    // Plain clicks in the bundle frame keep their default navigation; only ctrl-clicks are suppressed.
    private fun onFrameClick(event: Event) = handleLinkClick(event) { null }

    /**
     * After the frame navigates, its contentDocument is new, so listeners are attached again using
     * the frame from the event.
     */
    private fun onFrameLoad(event: Event) {
        val frame = event.target as? HTMLIFrameElement
        frame?.contentDocument?.let { attachListeners(it, frameMouseDownListener, frameClickListener) }
    }

    private fun openFromMenu(uri: URI, @Suppress("UnusedParameter") event: ActionEvent) {
        openInBrowser(uri)
    }

    private fun copyLinkToClipboard(uri: URI, @Suppress("UnusedParameter") event: ActionEvent) {
        val clipboard = Clipboard.getSystemClipboard()
        val content = ClipboardContent()
        content.putString(uri.toString())
        clipboard.setContent(content)
    }

    private fun openingMessage(uri: URI): String =
        "Opening dashboard link in the system browser; panelId=$panelId, host=${uri.host}"

    private fun openViaBridge(uri: URI) {
        bridge.openUri(uri)
    }

    private fun failureMessage(uri: URI): String =
        "Dashboard link could not be opened in the system browser; panelId=$panelId, host=${uri.host}"

    private fun onOpenFinished(
        uri: URI,
        error: Throwable?,
    ) {
        // Only failures are logged here; the attempt itself was already logged in openInBrowser.
        if (error != null) {
            DashboardFxLog.getLogger().warn(error) { failureMessage(uri) }
        }
    }
}
