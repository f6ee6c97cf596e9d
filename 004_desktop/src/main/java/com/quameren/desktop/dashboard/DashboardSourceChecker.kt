package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.DataContext
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.ViewState
import kotlinx.html.FlowContent

internal object DashboardSourceChecker {
    /**
     * A word boundary comes before each name, so "obj.fetch(" and "fetch (" match but "myfetch("
     * does not.
     */
    private val forbiddenApis = listOf(
        Regex("""\bfetch\s*\(""") to "fetch()",
        Regex("""\bXMLHttpRequest\b""") to "XMLHttpRequest",
        Regex("""\bWebSocket\s*\(""") to "WebSocket",
        Regex("""\bEventSource\s*\(""") to "EventSource",
        Regex("""\bsendBeacon\s*\(""") to "navigator.sendBeacon()",
        Regex("""\bimportScripts\s*\(""") to "importScripts()",
        Regex("""\bserviceWorker\b""") to "service workers",
        Regex("""\bwindow\s*\.\s*open\s*\(""") to "window.open()"
    )

    /** Une feuille CSS peut écrire url\28\29 avec des échappements, qu'un
     *  lecteur interprète. Tous les contrôles sémantiques travaillent donc sur
     *  la forme normalisée. */
    private val resourceFunctionPattern = Regex(
        """(?<![\w-])(?:url|src|image|(?:-webkit-)?image-set|cross-fade)\(""",
        RegexOption.IGNORE_CASE
    )
    /**
     * The \1 backreference needs the same quote, or none, at both ends, so url('data:...") does
     * not match. Every match here also starts with url(, which resourceFunctionPattern counts.
     */
    private val embeddedFontPattern = Regex(
        """(?<![\w-])url\(\s*(['"]?)data:font/ttf;base64,[A-Za-z0-9+/]+={0,2}\1\s*\)""",
        RegexOption.IGNORE_CASE
    )
    /**
     * Group 1 takes one to six hex digits plus a single optional whitespace after them. Group 2
     * takes any other escaped character. For example, "\75 rl(" decodes to "url(".
     */
    private val cssEscapePattern = Regex("""\\(?:([0-9A-Fa-f]{1,6})[ \t\n\r\f]?|([\s\S]))""")

    fun checkScript(script: String, availability: DashboardAvailability) {
        // The limit counts UTF-8 bytes, not characters: 262144 is 256 × 1024.
        require(script.toByteArray(Charsets.UTF_8).size <= 262144) {
            "Dashboard JavaScript exceeds 256 KiB."
        }
        require(!script.contains("</script", ignoreCase = true) && !script.contains('\u0000')) {
            "Dashboard JavaScript must not contain an HTML script closing tag or a NUL character."
        }
        require(!script.contains("<!--")) {
            "Dashboard JavaScript must not contain \"<!--\" (it stops the page from starting); write it as \"<\\!--\" inside a string."
        }
        forbiddenApis.firstOrNull { (regex, _) -> regex.containsMatchIn(script) }
            ?.let { (regex, label) ->
                val line = script.take(regex.find(script)!!.range.first).count { it == '\n' } + 1
                throw IllegalArgumentException(
                    "Dashboard JavaScript line $line uses $label. A dashboard view has no network: put the data in data() and open links with v.externalLink."
                )
            }
        // Any other availability rejects the script. This check also smart-casts availability so
        // that values can be read below.
        require(availability is DashboardAvailability.Available) {
            "Configured secrets could not be checked; script refused."
        }
        // Empty values are skipped because an empty string is contained in every script and would
        // reject all of them.
        require(availability.values.none { it.isNotEmpty() && script.contains(it) }) {
            "Dashboard JavaScript contains a configured secret value."
        }
        CredentialGuard.requireNoSecrets(script, "Dashboard JavaScript")
    }

    fun checkStylesheet(css: String, availability: DashboardAvailability) {
        // This check is done on the raw text, not the unescaped form.
        require(!css.contains("</style", ignoreCase = true)) {
            "The dashboard stylesheet must not contain an HTML style closing tag."
        }
        require(countResourceReferences(css) == 0 && !unescapeCss(css).contains("@import", ignoreCase = true)) {
            "The dashboard stylesheet loads a resource (url(), image-set(), image(), src(), cross-fade() or @import). A dashboard has no images or remote files."
        }
        // The validator runs only after the checks above pass. A rejection without a message falls
        // back to a generic text.
        val result = DashboardCssValidator.validate(css, availability)
        require(result.accepted) { result.message ?: "The dashboard stylesheet was rejected." }
    }

    /** Compte les appels qui peuvent charger une ressource (image, police
     *  distante, remplacement de curseur...) après la normalisation Css. */
    fun countResourceReferences(css: String): Int {
        // The lookbehind excludes names that are part of a longer identifier, such as "my-url(".
        // Matching ignores case, so "URL(" counts.
        return resourceFunctionPattern.findAll(unescapeCss(css)).count()
    }

    /** Compte les polices intégrées sous une forme déjà normalisée. Les
     *  échappements CSS étant décodés d'abord, ils ne peuvent pas les rendre
     *  invisibles aux contrôles. */
    fun countEmbeddedFonts(css: String): Int {
        return embeddedFontPattern.findAll(unescapeCss(css)).count()
    }

    fun unescapeCss(css: String): String {
        // All line endings are first turned into "\n", so a backslash before CRLF, CR or form feed
        // is removed as a line continuation further down.
        val withoutLineEndings = css
            .replace("\r\n", "\n")
            .replace('\r', '\n')
            .replace('\u000C', '\n')
        return cssEscapePattern.replace(withoutLineEndings) { match ->
            val hexadecimalValue = match.groups[1]?.value
            if (hexadecimalValue == null) {
                // Group 2 is always present when group 1 is absent, because the pattern is an
                // alternation of the two.
                val escaped = match.groups[2]!!.value
                if (escaped == "\n") "" else escaped
            } else {
                // Six hex digits at most give 0xFFFFFF, so toInt cannot overflow. Zero, surrogates
                // and values above 0x10FFFF, such as "\110000", become U+FFFD.
                val codePoint = hexadecimalValue.toInt(16)
                if (codePoint in 1..0x10FFFF && codePoint !in 0xD800..0xDFFF) {
                    String(Character.toChars(codePoint))
                } else {
                    "\uFFFD"
                }
            }
        }
    }

    /** Une vue qui dessine sa page (render) mais déclare le modèle "data", ou
     *  l'inverse. Détectée par introspection. */
    fun declarationMismatch(view: DashboardView, hasModel: Boolean): String? {
        // getMethod also finds inherited public methods. A method whose declaring class is
        // DashboardView itself counts as not overridden, and so does any lookup failure.
        fun overridden(name: String, types: Array<Class<*>>): Boolean {
            return try {
                view.javaClass.getMethod(name, *types).declaringClass != DashboardView::class.java
            } catch (_: Throwable) {
                false
            }
        }
        val definesData = overridden("data", arrayOf(DataContext::class.java))
        val definesRender = overridden(
            "render",
            arrayOf(FlowContent::class.java, RenderContext::class.java, ViewState::class.java)
        )
        // Only these two combinations are mismatches. A view that defines both methods, or
        // neither, gets null.
        return when {
            hasModel && !definesData && definesRender ->
                "This source draws pages with render(), but the declaration says model \"data\". Either move the queries into data() and draw them in javascript() (recommended), or remove model from the declaration to keep a page dashboard."

            !hasModel && definesData && !definesRender ->
                "This source returns data() but the declaration has no model. Set \"model\": \"data\" with set_dashboard_declaration."

            else -> null
        }
    }
}
