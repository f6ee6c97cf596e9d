/*
 * Parses with jsoup only when the marker text appears, rewrites each marked form in place, and
 * serializes without pretty-printing. Each form becomes a div stripped of its own attributes,
 * button-like inputs become plain buttons, and naming, targeting and value attributes are removed
 * from descendants before the remaining controls are disabled.
 */
package com.quameren.desktop.dashboard

import java.util.Locale
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

/**
 * Turns forms carrying the inert marker into disabled, non-submitting markup. HTML without such a
 * form is returned unchanged.
 */
internal object HtmlInertSanitizer {
    private val formAttributeNames = setOf(
        "name",
        "form",
        "formaction",
        "formmethod",
        "formenctype",
        "formtarget",
        "formnovalidate",
    )
    private val formControlTags = setOf("input", "button", "select", "option", "textarea", "output")
    private val buttonInputTypes = setOf("submit", "button", "reset", "image")

    fun sanitize(html: String): String {
        // A cheap text check skips parsing when the marker is absent, returning the identical
        // string.
        if (!html.contains("data-ipek-inert-action")) return html
        val document = Jsoup.parse(html)
        val inertForms = document.select("form[data-ipek-inert-action]")
        if (inertForms.isEmpty()) return html
        inertForms.forEach { form ->
            form.disableFormControls()
        }
        document.outputSettings().prettyPrint(false)
        return document.outerHtml()
    }

    private fun Element.disableFormControls() {
        // Puts the inert class first exactly once, e.g. "card ipek-inert-action" becomes
        // "ipek-inert-action card".
        val inertClass = (listOf("ipek-inert-action") + classNames().filterNot { it == "ipek-inert-action" })
            .joinToString(" ")
        // Keys are copied to a list first so removal does not modify the attributes while they are
        // being iterated; this also drops action, method and the marker itself.
        attributes().asList().map { it.key }.forEach(::removeAttr)
        tagName("div")
            .attr("class", inertClass)
            .attr("aria-disabled", "true")
            .attr("title", "Runs in the Corvalo app")
        select("input[type=hidden]").remove()

        // Convert button semantics before applying the generic control-state cleanup.
        select("input").forEach { input ->
            val type = input.attr("type").lowercase(Locale.ROOT)
            if (type in buttonInputTypes) {
                // Must run before the attribute sweep below, which deletes value from controls and
                // would leave the button without text.
                input.tagName("button").text(input.attr("value").ifBlank { input.attr("alt") })
            }
        }
        select("button").forEach { it.attr("type", "button") }

        select("*").forEach { element ->
            element.attributes().asList().map { it.key }.filter { attribute ->
                attribute.lowercase(Locale.ROOT) in formAttributeNames ||
                    (
                        attribute.lowercase(Locale.ROOT) == "value" &&
                            element.normalName() in formControlTags
                        )
            }.forEach(element::removeAttr)
            when (element.normalName()) {
                "button", "input", "select", "textarea" -> {
                    element.removeAttr("alt").removeAttr("src")
                    element.attr("disabled", "disabled").attr("aria-disabled", "true")
                }
            }
        }
    }
}
