package com.quameren.desktop.dashboard

import java.net.URI
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.w3c.dom.Element
import org.w3c.dom.Node

/**
 * Dashboard link and host-navigation helpers. Each operates on a web DOM [Node] (or its
 * ancestors) — nothing here touches a JavaFX scene, a WebEngine, or Swing.
 */
object DashboardLinks {
    /**
     * Returns the `href` of the nearest `<a>` ancestor, or the `url` input of the nearest
     * host-open form. Any other form stops the search.
     */
    fun findHref(node: Node?): String? {
        for (element in ancestorElements(node)) {
            when {
                element.tagName.equals("a", ignoreCase = true) -> return element.getAttribute("href")
                element.tagName.equals("form", ignoreCase = true) -> {
                    // Only the host-open form carries a URL to follow; any other form ends the
                    // search with null instead of looking further out for an enclosing link.
                    if (element.getAttribute("action") != "../action/ipek-open-external") return null
                    return formUrlValue(element)
                }
            }
        }
        return null
    }

    /**
     * Finds the nearest `<a>` ancestor that carries `data-ipek-link` and returns its `href`,
     * or null when there is none or the `href` is blank.
     */
    fun findIpekLinkHref(node: Node?): String? =
        ancestorElements(node).firstOrNull {
            it.tagName.equals("a", ignoreCase = true) && it.hasAttribute("data-ipek-link")
        }?.getAttribute("href")?.takeIf { it.isNotBlank() }

    /**
     * Resolves the URL of the host-open target referenced by the nearest `data-ipek-host-target`
     * ancestor. The attribute carries only an integer index into the `targets` array of
     * [optionsContentJson]; anything that can't be resolved yields null.
     */
    fun resolveHostTarget(node: Node?, optionsContentJson: () -> String?): String? {
        val fragment = ancestorElements(node).firstOrNull {
            it.hasAttribute("data-ipek-host-target") || it.hasAttribute("data-ipek-host-fragment")
        } ?: return null
        // An element carrying only data-ipek-host-fragment still matches above but has no integer
        // index, so resolution stops with null. Outer ancestors are never consulted.
        val targetIndex = fragment.getAttribute("data-ipek-host-target").toIntOrNull() ?: return null
        val optionsJson = optionsContentJson() ?: return null
        // Malformed JSON, a missing "targets" key, an out-of-range or negative index, and a
        // non-object entry all throw; each becomes null here.
        return runCatching {
            val target =
                Json.parseToJsonElement(optionsJson).jsonObject.getValue("targets").jsonArray[targetIndex].jsonObject
            when (target["kind"]?.jsonPrimitive?.contentOrNull) {
                "evidence" -> target["fields"]?.jsonObject?.get("url")?.jsonPrimitive?.contentOrNull
                "external" -> target["url"]?.jsonPrimitive?.contentOrNull
                else -> null
            }
        }.getOrNull()
    }

    /**
     * Blank, null or rejected input yields null rather than an exception.
     */
    fun parseUri(value: String?): URI? = value
        ?.takeIf(String::isNotBlank)
        ?.let { runCatching { ActionSafety.parseExternalUrl(it, false).uri }.getOrNull() }

    /** Host + path, never the query string; shortened to at most 64 characters. */
    fun hostPathKey(uri: URI): String = (uri.host + (uri.rawPath ?: "").removeSuffix("/")).let {
        // For example, a 70-character key becomes its first 63 characters plus "…", 64 in total.
        if (it.length <= 64) it else it.take(63) + "…"
    }

    /**
     * Starts with the node itself, so a node that is itself an <a> matches; text and other
     * non-element nodes are skipped.
     */
    private fun ancestorElements(node: Node?): Sequence<Element> =
        generateSequence(node, ::parentOf).filterIsInstance<Element>()

    /**
     * The value of the form's single `<input name="url">`; null when there is none or more
     * than one.
     */
    private fun formUrlValue(form: Element): String? {
        val inputs = form.getElementsByTagName("input")
        val urlInputs = (0 until inputs.length)
            .mapNotNull { inputs.item(it) as? Element }
            .filter { it.getAttribute("name") == "url" }
        // Both zero and several url inputs give null, so an ambiguous form opens nothing.
        return urlInputs.singleOrNull()?.getAttribute("value")
    }

    private fun parentOf(node: Node): Node? = node.parentNode
}
