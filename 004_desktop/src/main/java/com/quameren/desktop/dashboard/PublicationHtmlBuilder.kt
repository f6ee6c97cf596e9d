package com.quameren.desktop.dashboard

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import org.jsoup.Jsoup
import org.jsoup.nodes.DataNode

/**
 * Builds the published form of a dashboard page from the shared interactive document shell:
 * the frame's embedded styles and scripts are stripped and an external view script is appended.
 * Also produces the Content-Security-Policy and the runtime script used by the published page.
 */
internal object PublicationHtmlBuilder {
    fun publicationCspForScript(viewScript: String): String =
        publicationCspForDigest(InteractiveHtmlRenderer.sha256Base64(viewScript))

    fun publicationCspForDigest(scriptDigest: String): String {
        // A base64-encoded SHA-256 digest is 43 characters followed by one padding character.
        require(Regex("[A-Za-z0-9+/]{43}=").matches(scriptDigest)) { "Invalid JavaScript digest." }
        // The page allows same-origin scripts for the external view script, plus the host and view
        // scripts by hash.
        return "default-src 'none'; script-src 'self' 'sha256-" +
            InteractiveHtmlRenderer.sha256Base64(InteractiveHtmlRenderer.hostScript) + "' 'sha256-" + scriptDigest +
            "'; style-src 'self' 'unsafe-inline'; font-src 'self' data:; img-src 'none'; connect-src 'none'; " +
            "frame-src 'none'; object-src 'none'; worker-src 'none'; form-action 'self'; base-uri about:"
    }

    fun publicationRuntimeScript(viewCss: String?, viewScript: String): ByteArray {
        // The srcdoc frame gets a stricter policy: scripts only by hash, with no 'self', base-uri
        // or form targets.
        val frameCsp = "default-src 'none'; script-src 'sha256-" +
            InteractiveHtmlRenderer.sha256Base64(InteractiveHtmlRenderer.hostScript) + "' 'sha256-" +
            InteractiveHtmlRenderer.sha256Base64(viewScript) +
            "'; style-src 'unsafe-inline'; font-src data:; img-src 'none'; connect-src 'none'; frame-src 'none'; " +
            "object-src 'none'; worker-src 'none'; base-uri 'none'; form-action 'none'"
        // A null viewCss leaves just the base stylesheet plus a trailing newline.
        val frameCss = InteractiveHtmlRenderer.baseCss + "\n" + (viewCss ?: "")
        // Fills the frame with the payload's HTML plus the styles, policy and scripts it needs.
        val bootstrapScript = """
            (function () {
              'use strict';
              var payload = JSON.parse(document.getElementById('ipek-view-payload').textContent);
              var frame = document.getElementById('ipek-authored-view');
              // Set the neutral inherited base only AFTER this relative runtime asset has loaded.
              var base = document.createElement('base'); base.href = 'about:blank'; document.head.appendChild(base);
              var head = '<meta http-equiv="Content-Security-Policy" content="' + ${jsStringLiteral(frameCsp)} + '"><meta name="referrer" content="no-referrer">';
              head += '<style>' + ${jsStringLiteral(frameCss)} + '</style>';
              var scripts = '<script>' + ${jsStringLiteral(InteractiveHtmlRenderer.hostScript)} + '</scr' + 'ipt>';
              scripts += '<script>' + ${jsStringLiteral(viewScript)} + '</scr' + 'ipt>';
              // Callback replacements preserve literal dollar sequences in reviewed CSS/JS.
              frame.srcdoc = payload.html.replace('</head>', function () { return head + '</head>'; })
                .replace('</body>', function () { return scripts + '</body>'; });
            }());
        """.trimIndent()
        // The shared runtime script comes first. The split '</scr' + 'ipt>' keeps a literal
        // closing tag out of the bootstrap source.
        return (InteractiveHtmlRenderer.viewScript + "\n" + bootstrapScript).toByteArray(Charsets.UTF_8)
    }

    fun rewritePublicationHtml(
        renderOutput: DashboardRenderOutput,
        validator: PublishedNavigationValidator,
        viewScriptSrc: String,
    ): String {
        val interactiveHtml = InteractiveHtmlRenderer.renderInteractive(renderOutput, "publication-preparation", validator)
        val document = Jsoup.parse(interactiveHtml)
        // Both !! lookups throw if the interactive shell lacks an iframe or the payload element.
        val iframe = document.selectFirst("iframe")!!
        val frameDocument = Jsoup.parse(iframe.attr("srcdoc"))

        // Strip the embedded styles, scripts, CSP and referrer metadata from the frame document.
        frameDocument.select("style,script,meta[http-equiv],meta[name=referrer]").remove()
        // Pretty printing is off so the frame markup is serialised without added whitespace.
        frameDocument.outputSettings().prettyPrint(false)

        iframe.removeAttr("srcdoc")
        // The published CSP has no nonce source, so nonce scripts would not run; the bootstrap
        // adds its own base at runtime.
        document.select("base,script[nonce]").remove()

        val payloadElement = document.getElementById("ipek-view-payload")!!
        // Other payload fields are kept; only html is replaced with the stripped frame document.
        val payload = Json.Default.parseToJsonElement(payloadElement.data()).jsonObject.toMutableMap()
        payload["html"] = JsonPrimitive(frameDocument.outerHtml())
        // DataNode writes its text unescaped, so the JSON passes through escapeForScript first.
        payloadElement.empty().appendChild(DataNode(InteractiveHtmlRenderer.escapeForScript(JsonObject(payload).toString())))

        // defer runs the script after parsing, when the payload element and iframe exist.
        document.body().appendElement("script")
            .attr("src", viewScriptSrc)
            .attr("defer", "defer")
        document.outputSettings().prettyPrint(false)
        return document.outerHtml()
    }

    // Encodes the value as a JSON string literal that is safe to embed in a script.
    private fun jsStringLiteral(value: String): String =
        InteractiveHtmlRenderer.escapeForScript(JsonPrimitive(value).toString())
}
