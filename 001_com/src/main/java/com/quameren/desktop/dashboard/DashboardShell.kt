/*
 * Renders the dashboard's HTML shell from app resources under /dashboard/runtime, each read once
 * on first use. renderPage fills the template's placeholders, including the host script in a
 * script element tagged with a nonce, and contentSecurityPolicy admits only scripts carrying that
 * same nonce.
 */
package com.quameren.desktop.dashboard

object DashboardShell {
    val hostScript by lazy { loadHostScript() }
    val viewScript by lazy { loadViewScript() }

    private val shellHtml by lazy { loadShellHtml() }

    /**
     * Only these four names match, so every match has a key in renderPage's map; other {{...}}
     * text stays unchanged.
     */
    private val placeholderPattern = Regex("\\{\\{(base|title|config|host)\\}\\}")

    // API names declared as "//@api <name>" lines in the view runtime.
    val apiNames: List<String> by lazy { loadApiNames() }

    fun contentSecurityPolicy(nonce: String): String =
        "default-src 'none'; script-src 'nonce-$nonce'; style-src 'self' 'unsafe-inline'; " +
            "font-src 'self' data:; img-src data:; connect-src 'self'; frame-src 'none'; " +
            "object-src 'none'; worker-src 'none'; form-action 'none'; base-uri about:; " +
            "frame-ancestors 'none'"

    /** Renders the shell page, filling in its placeholders. */
    fun renderPage(params: DashboardHostParams): String {
        // Either sequence inside the inline script could end or disturb the script element early,
        // so rendering stops instead.
        check(!hostScript.contains("</script", ignoreCase = true) && !hostScript.contains("<!--")) {
            "The host runtime cannot contain a script closing tag or an HTML comment opener."
        }
        val values = mapOf(
            "base" to """<base href="about:blank">""",
            "title" to params.title.escapeHtml(),
            "config" to ConfigJsonEncoder.encode(params.config.toString()),
            "host" to """<script nonce="${params.nonce.escapeHtml()}">
$hostScript
</script>"""
        )
        return placeholderPattern.replace(shellHtml) { match ->
            values.getValue(match.groupValues[1])
        }
    }

    private fun readRuntimeResource(name: String): String {
        val stream = DashboardShell::class.java.getResourceAsStream("/dashboard/runtime/$name")
            ?: throw IllegalStateException("Missing app-owned dashboard runtime $name")
        return stream.use { it.readBytes().toString(Charsets.UTF_8) }
    }

    /**
     * Ampersands go first so the entities added by later replacements are not escaped again.
     */
    private fun String.escapeHtml(): String =
        replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun loadHostScript(): String = readRuntimeResource("ipek-host.js")

    private fun loadViewScript(): String = readRuntimeResource("ipek-view.js")

    private fun loadShellHtml(): String = readRuntimeResource("shell.html")

    private fun loadApiNames(): List<String> {
        // A line "  //@api openPanel " yields "openPanel"; the space after the marker is required.
        return viewScript.lines()
            .map { it.trim() }
            .filter { it.startsWith("//@api ") }
            .map { it.removePrefix("//@api ").trim() }
    }

}
