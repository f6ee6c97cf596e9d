/*
 * Builds the HTML page for a dashboard view from three text resources on the classpath, each read
 * on first use and then kept. renderPage fills the shell template's {{base}}, {{title}},
 * {{config}} and {{host}} placeholders, and inlines the host script inside a script tag that
 * carries shell.nonce. That script can only run under contentSecurityPolicy when the policy is
 * built from the same nonce. apiDeclarations takes its entries from the view script's marker
 * lines.
 */
package com.quameren.desktop.dashboard

internal object DashboardPage {
    /**
     * Only these four names are matched, so any other {{...}} text in the shell stays as written,
     * and getValue in renderPage always finds a key.
     */
    private val placeholderRegex = Regex("""\{\{(base|title|config|host)\}\}""")

    val hostScript: String by lazy { readRuntime("ipek-host.js") }

    val viewScript: String by lazy { readRuntime("ipek-view.js") }

    private val shellHtml: String by lazy { readRuntime("shell.html") }

    val apiDeclarations: List<String> by lazy {
        viewScript.lines()
            .map(String::trim)
            .filter { it.startsWith("//@api ") }
            .map { it.removePrefix("//@api ").trim() }
    }

    /**
     * Under this policy, only scripts carrying the given nonce may run, and fetches may only reach
     * the page's own origin.
     */
    fun contentSecurityPolicy(nonce: String): String =
        "default-src 'none'; " +
            "script-src 'nonce-$nonce'; " +
            "style-src 'self' 'unsafe-inline'; " +
            "font-src 'self' data:; " +
            "img-src data:; " +
            "connect-src 'self'; " +
            "frame-src 'none'; " +
            "object-src 'none'; " +
            "worker-src 'none'; " +
            "form-action 'none'; " +
            "base-uri about:; " +
            "frame-ancestors 'none'"

    fun renderPage(shell: DashboardShellConfig): String {
        // This check runs on every render. Either sequence inside the inlined script would change
        // how the HTML parser ends the script element.
        require(!hostScript.contains("</script", ignoreCase = true) && !hostScript.contains("<!--")) {
            "The host runtime cannot contain a script closing tag or an HTML comment opener."
        }
        val values = mapOf(
            "base" to """<base href="about:blank">""",
            "title" to escapeHtml(shell.title),
            "config" to InteractiveHtmlRenderer.escapeForScript(shell.toJsonObject().toString()),
            "host" to "<script nonce=\"${escapeHtml(shell.nonce)}\">\n$hostScript\n</script>"
        )
        // The replacement is one pass over the shell, and inserted values are not scanned again. A
        // title of "{{host}}" therefore stays literal text.
        return placeholderRegex.replace(shellHtml) { values.getValue(it.groupValues[1]) }
    }

    private fun readRuntime(name: String): String {
        // A missing resource gives a null stream, and error() then throws IllegalStateException.
        return DashboardPage::class.java.getResourceAsStream("/dashboard/runtime/$name")
            ?.use { it.readBytes().toString(Charsets.UTF_8) }
            ?: error("Missing app-owned dashboard runtime $name")
    }

    private fun escapeHtml(value: String): String {
        // The ampersand is replaced first, so the entities made by later steps are not escaped
        // twice: "<" becomes "&lt;", not "&amp;lt;".
        return value.replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
            .replace("\"", "&quot;")
    }
}
