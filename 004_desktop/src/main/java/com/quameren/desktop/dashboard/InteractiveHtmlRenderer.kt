/*
 * Wraps validated dashboard HTML and authored JavaScript in an outer HTML page that hosts the
 * authored document in an `allow-scripts`-only sandboxed iframe through `srcdoc`.
 * renderInteractive replaces every link and form destination with a numeric index into a JSON
 * payload kept in the outer page. It also strips resource-loading and reserved attributes and, for
 * unpublished output, injects a hash-pinned CSP, styles, hostScript and the authored script into
 * the frame. Inside the frame, hostScript turns trusted clicks and submits into postMessage calls
 * carrying only an index and search values. viewScript in the outer page checks sender, origin,
 * channel, index range and a 500 ms throttle before acting. renderInteractive never calls
 * validateScript itself.
 */
package com.quameren.desktop.dashboard

import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.jsoup.Jsoup
import org.jsoup.nodes.DataNode

/**
 * Opt-in interactive dashboard rendering.
 *
 * Interactive output puts authored script in an opaque `sandbox="allow-scripts"` iframe with its own
 * document CSP and `connect-src 'none'`. Only a validated target crosses the `postMessage` channel.
 */
internal object InteractiveHtmlRenderer {

    /**
     * Uses 24 random bytes, which Base64-encode to exactly 32 characters with no padding; a fresh
     * SecureRandom is created on each call.
     */
    fun generateNonce(): String {
        val bytes = ByteArray(24)
        SecureRandom().nextBytes(bytes)
        return Base64.getEncoder().encodeToString(bytes)
    }

    /**
     * The outer page's viewScript carries the nonce given to renderInteractive, so it can only run
     * under this policy if both calls receive the same nonce.
     */
    fun buildCsp(nonce: String): String =
        "default-src 'none'; " +
            "script-src 'nonce-$nonce'; " +
            "style-src 'self' 'unsafe-inline'; " +
            "font-src 'self' data:; " +
            "img-src 'self'; " +
            "connect-src 'none'; " +
            "frame-src 'none'; " +
            "object-src 'none'; " +
            "worker-src 'none'; " +
            "form-action 'self'; " +
            "base-uri about:; " +
            "frame-ancestors 'none'"

    /** Rejects oversized scripts, script closing tags, NUL characters and configured secret values. */
    fun validateScript(script: String, availability: DashboardAvailability) {
        // The limit counts UTF-8 bytes, not characters: 30,000 two-byte characters (60,000 bytes)
        // pass, but 40,000 of them (80,000 bytes) fail.
        require(script.toByteArray(Charsets.UTF_8).size <= 65_536) {
            "Dashboard JavaScript exceeds 64 KiB."
        }
        // The script is later embedded inline in a script element, where any `</script`, in any
        // letter case, would end the element early.
        require(!script.contains("</script", ignoreCase = true) && !script.contains('\u0000')) {
            "Dashboard JavaScript must not contain an HTML script closing tag or a NUL character."
        }
        // Any availability other than Available fails closed with the same exception type that
        // require throws.
        val values = (availability as? DashboardAvailability.Available)?.values
            ?: throw IllegalArgumentException(
                "Configured secrets could not be checked; script refused."
            )
        // Empty values are skipped because every string contains the empty string; otherwise this
        // is a plain substring match, so a secret embedded in longer text is also refused.
        require(
            values.any { it.isNotEmpty() && script.contains(it) }.not()
        ) { "Dashboard JavaScript contains a configured secret value." }
        CredentialGuard.requireNoSecrets(script, "Dashboard JavaScript")
    }

    fun renderInteractive(
        output: DashboardRenderOutput,
        nonce: String,
        /** Non-null for published sites: classifies links, and nothing is injected into the frame document. */
        navigation: PublishedNavigationValidator? = null
    ): String {
        // Output without authored JavaScript is returned unchanged and never wrapped.
        val script = output.authoredJavascript ?: return output.html
        require(output.validation.hasNoRejections()) {
            "Only validated dashboard HTML can enter the interactive wrapper."
        }
        val authoredStyles = output.authoredCss.orEmpty()
        // The CSS goes into a raw style element in the frame, where `</style` would close it even
        // if it sits inside a CSS comment.
        require(!authoredStyles.contains("</style", ignoreCase = true)) {
            "Interactive dashboard CSS must not contain an HTML style closing tag, including in comments."
        }

        val document = Jsoup.parse(output.html)
        // The count comes from the parsed tree, so it includes the html, head and body elements
        // Jsoup adds.
        require(document.allElements.size <= 30_000) {
            "Interactive dashboard exceeds the 30,000 DOM element limit; paginate it."
        }

        val targets = mutableListOf<JsonObject>()
        // Returns the target's list position as its id, "0" for the first; viewScript later looks
        // up `targets[id]` in the same order. Because the check runs before the add, ids stay
        // within 0–4,999 and the 5,001st call fails.
        fun target(value: kotlinx.serialization.json.JsonObject): String {
            require(targets.size < 5_000) {
                "Interactive dashboard has too many links; paginate it."
            }
            targets.add(value)
            return (targets.size - 1).toString()
        }

        // Reserved runtime attributes from authored HTML never survive.
        document.allElements.forEach { element ->
            element.attributes().asList()
                .filter { it.key.startsWith("data-ipek-host-") }
                .forEach { element.removeAttr(it.key) }
        }

        // The original href is recorded only in the payload. For example, `#totals` becomes
        // fragment `totals`, which hostScript scrolls to by element id.
        document.select("a[href]").forEach { link ->
            val href = link.attr("href")
            if (href.startsWith("#")) {
                // The iframe document owns in-document scrolling; no parent reflection target.
                link.attr("data-ipek-host-fragment", href.drop(1).take(200))
            } else {
                // Unpublished output allows only view links, which validateNavigation must accept;
                // published output takes whatever kind the validator returns.
                val kind = if (navigation == null) {
                    validateNavigation(href)
                    "view"
                } else {
                    navigation.classifyNavigation(href)
                }
                link.attr(
                    "data-ipek-host-target",
                    target(
                        buildJsonObject {
                            put("kind", kind)
                            put("url", href)
                        }
                    )
                )
            }
            // Every rewritten link points at `#`, so the real destination exists only in the outer
            // payload and the frame holds just an index.
            link.attr("href", "#")
                .removeAttr("target")
                .removeAttr("ping")
                .removeAttr("download")
        }

        document.select("form").forEach { form ->
            val action = form.attr("action")
            // A POST form is treated as an evidence link; any other method, including a missing
            // one, is treated as a local search form.
            if (form.attr("method").equals("post", ignoreCase = true)) {
                require(navigation == null) {
                    "Published dashboards cannot contain app action forms."
                }
                require(action == "../action/ipek-open-external") {
                    "Interactive dashboards permit only read-only evidence-link forms."
                }
                // Only the SDK-generated evidence token pair is accepted.
                val hidden = form.select("input[type=hidden]")
                // Requires exactly two hidden inputs with exactly these two names; two inputs both
                // named `url` fail because their name set has only one entry.
                require(
                    hidden.size == 2 &&
                        hidden.map { it.attr("name") }.toSet() == setOf(
                            "_ipek_action_token",
                            "url"
                        )
                ) { "Interactive evidence links must use the SDK evidenceLink helper." }
                val fields = hidden.associate { it.attr("name") to JsonPrimitive(it.attr("value")) }
                // A malformed url throws URISyntaxException from this constructor rather than the
                // message below.
                val destination = URI(fields.getValue("url").content)
                require(
                    destination.scheme == "https" &&
                        destination.host != null &&
                        destination.userInfo == null
                ) { "Invalid evidence link." }
                // The target keeps the relative action path as its url, and the destination
                // travels inside fields; viewScript resolves the action against the outer page and
                // posts both fields.
                val evidenceTarget = target(
                    buildJsonObject {
                        put("kind", "evidence")
                        put("url", action)
                        put("fields", kotlinx.serialization.json.JsonObject(fields))
                    }
                )
                // Removing the hidden inputs keeps the token only in the payload, and also keeps
                // the later `_ipek_` name check from rejecting this form.
                hidden.remove()
                // A submit input is rebuilt as a button showing its old value as text. Type
                // `button` prevents native submission, so hostScript's click handler sends the
                // evidence id instead.
                form.select("input[type=submit],button").forEach { control ->
                    if (control.normalName() == "input") {
                        val label = control.attr("value")
                        control.tagName("button").text(label).removeAttr("value")
                    }
                    control.attr("type", "button")
                        .attr("data-ipek-host-target", evidenceTarget)
                }
                // Turning the form into a div means no submit event can fire for it.
                form.tagName("div").removeAttr("action").removeAttr("method")
            } else {
                require(navigation == null) {
                    "Interactive publication cannot submit server-rendered search forms. " +
                        "Use a labeled input and bounded local JavaScript filtering instead."
                }
                require(action.isEmpty()) {
                    "Interactive search forms must be same-page GET forms."
                }
                // Names are de-duplicated, so several checkboxes sharing one name count once
                // toward the 100-name limit.
                val names = form.select("input[name],select[name],textarea[name]")
                    .map { it.attr("name") }
                    .distinct()
                require(
                    names.size <= 100 &&
                        names.all { it.length <= 80 && !it.startsWith("_ipek_") }
                ) { "Invalid interactive search fields." }
                // The allowed names travel with the target; viewScript drops the whole submission
                // if any submitted name is not in this list.
                form.attr(
                    "data-ipek-host-search",
                    target(
                        buildJsonObject {
                            put("kind", "search")
                            put(
                                "names",
                                JsonArray(names.map { JsonPrimitive(it) })
                            )
                        }
                    )
                )
            }
        }

        // Authored content can never become a host action token carrier.
        require(document.select("[name^=_ipek_]").isEmpty()) {
            "Interactive frame cannot receive action tokens."
        }

        // Remove any author-declared dynamic capability before appending the single first CSP.
        document.select("link,base,meta[http-equiv],meta[name=referrer]").remove()
        // Strips every attribute that could load an external resource, matching the frame CSP's
        // `img-src 'none'`.
        document.select("[src],[srcset],[poster],[background]").forEach { element ->
            listOf("src", "srcset", "poster", "background").forEach(element::removeAttr)
        }
        // Array order equals the ids handed out by target, so index n in the payload is the
        // element tagged "n".
        val payloadJson = buildJsonObject {
            put("targets", JsonArray(targets))
        }.toString()
        // The hashes are taken from the exact texts injected below, so any change to hostScript or
        // the script text after hashing would stop that script from running.
        val assetCsp =
            "default-src 'none'; " +
                "script-src 'sha256-${sha256Base64(hostScript)}' 'sha256-${sha256Base64(script)}'; " +
                "style-src 'unsafe-inline'; " +
                "font-src data:; " +
                "img-src 'none'; " +
                "connect-src 'none'; " +
                "frame-src 'none'; " +
                "object-src 'none'; " +
                "worker-src 'none'; " +
                "base-uri 'none'; " +
                "form-action 'none'"

        // Published output gets no CSP, styles or scripts injected into the frame document.
        if (navigation == null) {
            // Prepended so this CSP is the first element in head, after author meta, link and base
            // elements were removed above.
            document.head().prependElement("meta")
                .attr("http-equiv", "Content-Security-Policy")
                .attr("content", assetCsp)
            document.head().appendElement("meta")
                .attr("name", "referrer")
                .attr("content", "no-referrer")
            // Both stylesheets are inline, which the frame CSP allows through `'unsafe-inline'`,
            // and embedded fonts pass `font-src data:`.
            document.head().appendElement("style").appendChild(DataNode(fontFaceCss + "\n" + authoredStyles))
            // hostScript is appended before the authored script, so its capture-phase document
            // listeners are registered first.
            document.body().appendElement("script").attr("nonce", nonce).appendChild(DataNode(hostScript))
            document.body().appendElement("script").attr("nonce", nonce).appendChild(DataNode(script))
        }
        // Serialises the frame document without reformatting so it can be embedded as one srcdoc
        // string.
        document.outputSettings().prettyPrint(false)

        val shell = Jsoup.parse(
            "<!doctype html><html><head><meta charset=\"utf-8\"><base href=\"about:blank\">" +
                "<title>Ipek dashboard</title></head><body></body></html>"
        )
        // This wrapper never contains author CSS/script.
        shell.head().appendElement("style").appendChild(DataNode(baseCss))
        // Stays hidden until viewScript receives a diagnostic message.
        shell.body().appendElement("div")
            .attr("id", "ipek-script-notice")
            .attr("role", "status")
            .attr("hidden", "hidden")
            .attr(
                "style",
                "position:fixed;top:0;left:0;right:0;z-index:10;padding:12px;" +
                    "background:#fff7ed;color:#7c2d12;font:14px sans-serif"
            )
        // With only `allow-scripts`, the frame gets an opaque origin, which is why viewScript
        // expects messages from origin 'null'. Jsoup escapes the serialised document when writing
        // it as an attribute value.
        shell.body().appendElement("iframe")
            .attr("id", "ipek-authored-view")
            .attr("title", "Interactive dashboard")
            .attr("sandbox", "allow-scripts")
            .attr("referrerpolicy", "no-referrer")
            .attr(
                "allow",
                "camera 'none'; microphone 'none'; geolocation 'none'; " +
                    "clipboard-read 'none'; clipboard-write 'none'"
            )
            .attr("srcdoc", document.outerHtml())
        // The JSON type keeps the browser from executing this block, and escapeForScript stops a
        // `</script` inside a URL from closing it.
        shell.body().appendElement("script")
            .attr("type", "application/json").attr("id", "ipek-view-payload")
            .appendChild(DataNode(escapeForScript(payloadJson)))
        // The only executable script in the outer page, authorised by the shared nonce.
        shell.body().appendElement("script").attr("nonce", nonce).appendChild(DataNode(viewScript))
        shell.outputSettings().prettyPrint(false)
        return shell.outerHtml()
    }

    /** Prevent any JSON fragment from terminating the inline script; decoders still see `<`. */
    fun escapeForScript(json: String): String =
        json.replace("<", "\\u003c")
            .replace("\u2028", "\\u2028")
            .replace("\u2029", "\\u2029")

    /**
     * Hashes UTF-8 bytes, the same bytes a browser hashes for a UTF-8 inline script, giving the
     * value for a `'sha256-…'` source.
     */
    fun sha256Base64(script: String): String =
        Base64.getEncoder().encodeToString(
            MessageDigest.getInstance("SHA-256").digest(script.toByteArray(Charsets.UTF_8))
        )

    private fun validateNavigation(url: String) {
        // A string the URI parser cannot read becomes null and fails the check instead of throwing
        // URISyntaxException.
        val uri = runCatching { URI(url) }.getOrNull()
        val valid = url.length <= 16_384 &&
            uri != null &&
            !uri.isAbsolute &&
            uri.rawAuthority == null &&
            Regex("""\.\./view/[A-Za-z0-9_-]{1,80}""").matches(uri.rawPath) &&
            uri.rawFragment == null &&
            !url.contains('\\')
        require(valid) {
            "Interactive navigation must use RenderContext.link() to a declared view, " +
                "not a settings/action/asset URL."
        }
    }

    /**
     * Runs inside the frame. Error reports stop after three and carry only a kind. Clicks and
     * submits are taken in the capture phase, synthetic events are ignored, and only an id plus,
     * for searches, at most 100 name/value pairs cut to 2,000 characters are sent. Unchecked
     * checkboxes and radios are skipped.
     */
    val hostScript = """
        (function () {
          'use strict';
          var send = parent.postMessage.bind(parent);
          var errors = 0;
          function report(kind) {
            // Never send exception messages/stacks: they may contain customer text or credentials.
            if (errors++ < 3) send({channel:'ipek-dashboard-view-v1', diagnostic:kind}, '*');
          }
          window.addEventListener('error', function () { report('script-error'); });
          window.addEventListener('unhandledrejection', function () { report('unhandled-rejection'); });
          document.addEventListener('click', function (event) {
            if (!event.isTrusted) return;
            var el = event.target.closest('[data-ipek-host-target],[data-ipek-host-fragment]');
            if (!el) return;
            event.preventDefault();
            if (el.hasAttribute('data-ipek-host-fragment')) {
              var section = document.getElementById(el.getAttribute('data-ipek-host-fragment'));
              if (section) section.scrollIntoView();
            } else send({channel:'ipek-dashboard-view-v1', id:Number(el.getAttribute('data-ipek-host-target'))}, '*');
          }, true);
          document.addEventListener('submit', function (event) {
            event.preventDefault();
            if (!event.isTrusted || !event.target.hasAttribute('data-ipek-host-search')) return;
            var values = [], fields = event.target.elements;
            for (var i = 0; i < Math.min(fields.length, 100); i++) {
              var f = fields[i];
              if (f.name && !f.disabled && (!/^(checkbox|radio)$/.test(f.type) || f.checked))
                values.push([f.name, String(f.value).slice(0, 2000)]);
            }
            send({channel:'ipek-dashboard-view-v1', id:Number(event.target.getAttribute('data-ipek-host-search')), values:values}, '*');
          }, true);
        }());
    """.trimIndent()

    /**
     * Runs in the outer page and ignores messages not from the frame's window or not from origin
     * 'null'. Diagnostics show the notice at most three times. A second valid message within 500
     * ms is dropped, so one arriving 300 ms after the last does nothing. Search clears the current
     * query and aborts entirely on any malformed pair or unlisted name.
     */
    val viewScript = """
        (function () {
          'use strict';
          var payload = JSON.parse(document.getElementById('ipek-view-payload').textContent);
          var targets = payload.targets, frame = document.getElementById('ipek-authored-view'), last = 0, errors = 0;
          window.addEventListener('message', function (event) {
            if (event.source !== frame.contentWindow || event.origin !== 'null') return;
            var m = event.data;
            if (m && m.channel === 'ipek-dashboard-view-v1' && (m.diagnostic === 'script-error' || m.diagnostic === 'unhandled-rejection')) {
              if (errors++ >= 3) return;
              var notice = document.getElementById('ipek-script-notice');
              notice.textContent = 'A dashboard interaction failed. Some controls may not work. Refresh, or ask your AI to check the dashboard JavaScript.';
              notice.hidden = false;
              notice.setAttribute('data-ipek-diagnostic', m.diagnostic);
              return;
            }
            if (!m || m.channel !== 'ipek-dashboard-view-v1' || !Number.isInteger(m.id) || m.id < 0 || m.id >= targets.length) return;
            var now = Date.now(); if (now - last < 500) return; last = now;
            var t = targets[m.id];
            if (t.kind === 'view') location.assign(new URL(t.url, location.href).href);
            if (t.kind === 'external') location.assign(t.url);
            if (t.kind === 'search' && Array.isArray(m.values) && m.values.length <= 100) {
              var url = new URL(location.href); url.search = '';
              for (var i = 0; i < m.values.length; i++) {
                var p = m.values[i];
                if (!Array.isArray(p) || p.length !== 2 || t.names.indexOf(p[0]) < 0 || typeof p[1] !== 'string' || p[1].length > 2000) return;
                url.searchParams.append(p[0], p[1]);
              }
              if (url.href.length <= 16384) location.assign(url.href);
            }
            if (t.kind === 'evidence') {
              var form = document.createElement('form'); form.method = 'post'; form.action = new URL(t.url, location.href).href;
              Object.keys(t.fields).forEach(function (key) {
                var input = document.createElement('input'); input.type = 'hidden'; input.name = key; input.value = t.fields[key]; form.appendChild(input);
              });
              document.body.appendChild(form); form.submit();
            }
          });
        }());
    """.trimIndent()

    /**
     * Built once on first use. Each font file replaces the exact text `url("file")` with a base64
     * data URL, and checkNotNull throws if a font resource is missing.
     */
    val fontFaceCss: String by lazy {
        var css = DashboardStylesheet.loadStylesheet()
        DashboardStylesheet.fontFiles.forEach { file ->
            val bytes = checkNotNull(javaClass.getResourceAsStream("/fonts/$file")).use { it.readBytes() }
            val data = Base64.getEncoder().encodeToString(bytes)
            css = css.replace(
                "url(\"$file\")",
                "url(\"data:font/ttf;base64,$data\")"
            )
        }
        css
    }

    /**
     * Computed when the object initialises; it makes the iframe fill the whole viewport with no
     * page scrolling.
     */
    val baseCss: String = PaletteCss.toCss() +
        "html,body{margin:0;width:100%;height:100%;overflow:hidden;background:var(--bg)}" +
        "iframe{width:100%;height:100%;border:0;display:block}"
}
