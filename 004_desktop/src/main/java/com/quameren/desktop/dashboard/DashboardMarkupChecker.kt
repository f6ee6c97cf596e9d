/*
 * Checks dashboard HTML for disallowed markup and returns every problem found as a list of
 * rejections and warnings. The input is parsed once with jsoup. The configured secret values are
 * searched in three renderings of the source. The document then needs an HTML5 doctype, and each
 * element and attribute is matched against tag, attribute, URL, style and class rules. A non-null
 * publication policy makes forms, inputs and links stricter and allows only declared HTTPS
 * evidence links. Secret results are added last, and duplicate issues are dropped.
 */
package com.quameren.desktop.dashboard

import java.net.URI
import org.jsoup.Jsoup
import org.jsoup.nodes.DocumentType
import org.jsoup.nodes.Element
import org.jsoup.parser.Parser

internal object DashboardMarkupChecker {
    /**
     * A null policy applies the non-published rules. A policy switches on the publication-only
     * checks. checkClasses only turns the unknown-class warnings on or off.
     */
    fun checkMarkup(
        html: String,
        availability: DashboardAvailability,
        checkClasses: Boolean = true,
        policy: DashboardPublicationMarkupPolicy? = null
    ): DashboardValidationResult {
        val issues = mutableListOf<DashboardValidationIssue>()
        // The base URI is empty, so jsoup resolves no relative URL against a base. Attribute
        // values are checked exactly as written.
        val document = Jsoup.parse(html, "", Parser.htmlParser())
        // null when the configured secrets are unavailable
        val secretFound = when (availability) {
            DashboardAvailability.Unavailable -> null
            is DashboardAvailability.Available -> {
                // Search the raw source, jsoup's re-serialized form and the entity-decoded source, so
                // a secret written with character references or escaped on output is still found.
                val searchable = html + "\n" + document.outerHtml() + "\n" +
                    Parser.unescapeEntities(html, false)
                // Empty secrets are skipped because an empty string is contained in every text. An
                // empty or all-empty list yields false, which means the check ran and found
                // nothing.
                availability.values.asSequence()
                    .filter(String::isNotEmpty)
                    .any { secret -> searchable.contains(secret) }
            }
        }
        // Only doctype nodes directly under the document count, and one HTML5 doctype among them
        // is enough. `<!DOCTYPE html PUBLIC "...">` fails because its public id is not blank.
        if (document.childNodes().filterIsInstance<DocumentType>().none(::isHtml5Doctype)) {
            issues.reject(
                "doctype",
                "document",
                "Dashboard markup must start in HTML standards mode"
            )
        }
        // allElements lists the document root first and then every element in document order. The
        // index given to describeElement is that position, for example `<div>[3]`.
        document.allElements.forEachIndexed { index, element ->
            val location = describeElement(element, index)
            when (element.normalName()) {
                "iframe", "object", "base", "embed", "frame", "foreignobject" ->
                    issues.reject(
                        "embedded-content",
                        location,
                        "Dashboard markup cannot embed or redirect content"
                    )
                "script" ->
                    issues.reject(
                        "active-content",
                        location,
                        "Dashboard markup cannot contain active content"
                    )
                "style" -> {
                    // A style element is always rejected. A color-scheme media query inside it
                    // adds a second, theme-specific rejection at the same location.
                    issues.reject(
                        "active-content",
                        location,
                        "Dashboard markup cannot contain active content"
                    )
                    val css = element.data()
                    // The two substrings only need to appear somewhere in the CSS, not in the same
                    // rule.
                    if (css.contains("@media", ignoreCase = true) &&
                        css.contains("prefers-color-scheme", ignoreCase = true)
                    ) {
                        issues.reject(
                            "theme",
                            location,
                            "Dashboards use the single app-owned light palette",
                        )
                    }
                }
                "form" -> {
                    // A published dashboard may keep only a GET form without an action.
                    if (policy != null && !(!element.hasAttr("action") &&
                            element.attr("method").trim().equals("get", ignoreCase = true))) {
                        issues.reject(
                            "publication",
                            location,
                            "A published dashboard may contain only same-page GET forms; " +
                                "render actions with ctx.form so the snapshot shows them disabled",
                        )
                    }
                }
                "meta" -> if (element.attr("http-equiv").trim().equals("refresh", ignoreCase = true)) {
                    issues.reject(
                        "embedded-content",
                        location,
                        "Dashboard markup cannot refresh or redirect itself"
                    )
                }
                // A published dashboard may not carry inputs named like action tokens.
                "input" -> if (policy != null && element.attr("name").startsWith("_ipek_")) {
                    issues.reject(
                        "publication",
                        location,
                        "A published dashboard cannot carry action tokens",
                    )
                }
            }
            element.attributes().forEach { attribute ->
                val key = attribute.key.lowercase()
                val value = attribute.value
                // The first matching branch wins. An external action value is therefore reported
                // as external-url and never reaches the action-route check, and the loopback check
                // only sees values that are not external.
                when {
                    key.startsWith("on") ->
                        issues.reject(
                            "active-content",
                            location,
                            "Dashboard markup cannot contain event-handler attributes"
                        )
                    key == "data-theme" ->
                        issues.reject(
                            "theme",
                            location,
                            "Dashboards use the single app-owned light palette",
                        )
                    key == "style" && !isFractionStyle(value) ->
                        issues.reject(
                            "inline-style",
                            location,
                            "Inline style may contain only --h, --w, and --v fractions"
                        )
                    key.substringAfterLast(':') in urlAttributes && isExternalUrl(value) -> {
                        // A published dashboard may still link to a declared HTTPS evidence host.
                        if (policy != null && isAllowedEvidenceLink(element, key, value, policy)) {
                            // This skips only the current attribute. The remaining attributes and
                            // the class check still run for this element.
                            return@forEach
                        }
                        issues.reject(
                            "external-url",
                            location,
                            if (policy == null) {
                                "Dashboard markup can reference only relative app routes; open " +
                                    "an external page with `with(ctx) { evidenceLink(url, label) }` " +
                                    "and declare its host in the dashboard's evidenceLinkHosts"
                            } else {
                                "A published dashboard may link only to declared HTTPS " +
                                    "evidence hosts through the evidence-link helper"
                            },
                        )
                    }
                    // A published dashboard may not reference loopback builder routes.
                    policy != null && key.substringAfterLast(':') in urlAttributes && isLoopbackRoute(value) ->
                        issues.reject(
                            "publication",
                            location,
                            "A published dashboard cannot reference loopback dashboard routes; " +
                                "use the SDK link and asset helpers",
                        )
                    // The value must be exactly ../action/ followed by 1 to 100 letters, digits,
                    // underscores or hyphens. ../action/save_1 passes, and ../action/save?x=1
                    // fails.
                    key.substringAfterLast(':') in setOf("action", "formaction") &&
                        !isActionRoute(value) ->
                        issues.reject(
                            "action-route",
                            location,
                            "Dashboard forms may post only to an app-brokered dashboard action"
                        )
                    // srcset is not in urlAttributes, so each candidate URL is pulled out and
                    // tested separately.
                    key == "srcset" && parseSrcsetUrls(value).any(::isExternalUrl) ->
                        issues.reject(
                            "external-url",
                            location,
                            "Dashboard markup can reference only relative app routes"
                        )
                }
            }
            // Class warnings appear only when the secrets were checked and none matched. They are
            // left out when the render is already refused for a secret.
            if (checkClasses && secretFound == false) {
                element.classNames()
                    .filterNot { it in DashboardStyleClasses.allClassNames || it == "ipek-inert-action" }
                    .sorted()
                    .forEach { className ->
                        issues.warn(
                            "unknown-class",
                            location,
                            "Unknown dashboard class: $className"
                        )
                    }
            }
        }
        when {
            // Unavailable secrets always refuse the render, even if nothing else failed.
            availability is DashboardAvailability.Unavailable ->
                issues.reject("secret-list", "document", "Configured secrets could not be checked; render refused")
            secretFound == true ->
                issues.reject("secret", "document", "Dashboard markup contains a configured secret value")
        }
        // Issues that compare equal are kept once, in first-seen order. For example, onclick and
        // onmouseover on one element give the same active-content issue.
        return DashboardValidationResult(issues.distinct())
    }

    private fun isFractionStyle(value: String): Boolean {
        // "--w: .25; --h:1" splits into two declarations. Both pass, so the style is accepted. An
        // empty or all-semicolon style is rejected.
        val declarations = value.split(';').map(String::trim).filter(String::isNotEmpty)
        if (declarations.isEmpty()) return false
        val names = mutableSetOf<String>()
        return declarations.all { declaration ->
            val separator = declaration.indexOf(':')
            // Returning false here leaves isFractionStyle itself, because all is inline. A
            // declaration with no colon, a leading colon or a second colon fails the whole style.
            if (separator <= 0 || separator != declaration.lastIndexOf(':')) return false
            val name = declaration.substring(0, separator).trim().lowercase()
            val number = declaration.substring(separator + 1).trim()
            // names.add returns false for a repeated name, so "--h:0.5;--h:0.2" is rejected.
            name in fractionVariables &&
                names.add(name) &&
                fractionPattern.matches(number) &&
                number.toDouble() in 0.0..1.0
        }
    }

    private fun isExternalUrl(value: String): Boolean {
        val trimmed = value.trim()
        if (trimmed.isEmpty()) return false
        // Control characters and backslashes count as external without parsing.
        if (trimmed.any(Char::isISOControl) || '\\' in trimmed) return true
        if (trimmed.startsWith("//")) return true
        return runCatching {
            // A scheme, as in mailto:x or data:..., or an authority makes the URL external. A
            // value URI cannot parse also counts as external through the default of true.
            val uri = URI(trimmed).normalize()
            uri.isAbsolute || uri.rawAuthority != null
        }.getOrDefault(true)
    }

    private fun parseSrcsetUrls(value: String): List<String> =
        value.split(',').mapNotNull { candidate ->
            candidate.trim().takeIf(String::isNotEmpty)?.substringBefore(' ')
        }

    private fun isActionRoute(value: String): Boolean =
        Regex("""\.\./action/[A-Za-z0-9_-]{1,100}""").matches(value.trim())

    // Prefixes of the builder's dashboard routes.
    private fun isLoopbackRoute(value: String): Boolean {
        // Trimming keeps leading whitespace from hiding a route prefix. The check is only reached
        // under a policy, for values that are not external.
        val trimmed = value.trim()
        return trimmed.startsWith("../view/") ||
            trimmed.startsWith("../action/") ||
            trimmed.startsWith("../asset/") ||
            trimmed.startsWith("/d/")
    }

    // An `a href` over HTTPS without user info, to a declared host, whose `rel` holds both
    // noopener and noreferrer; `rel` may also carry other tokens.
    private fun isAllowedEvidenceLink(
        element: Element,
        key: String,
        value: String,
        policy: DashboardPublicationMarkupPolicy,
    ): Boolean {
        // key is the full lowercased key, so xlink:href does not qualify.
        if (element.normalName() != "a" || key != "href") return false
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return false
        // A relative URL has a null scheme and fails this comparison.
        if (!uri.scheme.equals("https", ignoreCase = true)) return false
        if (uri.userInfo != null) return false
        // A trailing dot is removed so that "host." matches a declared "host". A URI that parses
        // without a host is refused.
        val host = uri.host?.lowercase()?.trimEnd('.') ?: return false
        if (host !in policy.externalLinkHosts) return false
        // rel is split on single spaces only and lowercased before the token test.
        val relTokens = element.attr("rel").lowercase().split(' ').filter(String::isNotEmpty).toSet()
        return "noopener" in relTokens && "noreferrer" in relTokens
    }

    /**
     * Only the bare form `<!DOCTYPE html>`, in any case, passes.
     */
    private fun isHtml5Doctype(doctype: DocumentType): Boolean =
        doctype.name().equals("html", ignoreCase = true) &&
                doctype.publicId().isBlank() &&
                doctype.systemId().isBlank()

    private fun describeElement(element: Element, index: Int): String =
        "<${element.normalName()}>[$index]"

    private fun MutableList<DashboardValidationIssue>.reject(rule: String, location: String, message: String) {
        add(DashboardValidationIssue(ValidationSeverity.REJECTION, rule, location, message))
    }

    private fun MutableList<DashboardValidationIssue>.warn(rule: String, location: String, message: String) {
        add(DashboardValidationIssue(ValidationSeverity.WARNING, rule, location, message))
    }

    /**
     * Attribute keys are matched after their namespace prefix is removed.
     */
    val urlAttributes = setOf(
        "src", "href", "action", "formaction", "poster", "cite", "background", "longdesc", "ping", "usemap"
    )
    val fractionVariables = setOf("--h", "--w", "--v")
    /**
     * Accepts 0, .25, 0.25, 1 and 1.00. Rejects 1.5, 0. and 01.
     */
    private val fractionPattern = Regex("""(?:0|0?\.\d+|1(?:\.0+)?)""")
}
