/*
 * Renders and processes an HTML settings form for one dashboard's declared parameters, secrets and
 * capability grants, all kept in the shared store. renderPage reads the active manifest and any
 * recorded pending manifest, preferring the pending one, and builds the page with kotlinx.html.
 * saveSettings parses the url-encoded POST body, checks it against a random token held by this
 * instance, validates every declared parameter, and then writes secrets, parameters and grants
 * through the store. Both methods rely on the same field names: "param.", "secret.", "clear.",
 * "workflow.N", "host.N" and "datastoreWrite". Any error while saving is turned into a warning
 * banner on a re-rendered page rather than thrown.
 */
package com.quameren.desktop.dashboard

import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import kotlinx.html.*
import kotlinx.html.stream.createHTML

/**
 * Every read and write of manifests, settings, secrets and grants goes through the store, so the
 * page holds no settings state of its own apart from the form token.
 */
internal class DashboardSettingsPage(
    private val store: DashboardStore,
) {
    /**
     * Created once per instance: 32 random bytes become 43 URL-safe base64 characters. Every
     * rendered form carries this token, so a form rendered by a different instance fails the check
     * in saveSettings.
     */
    private val formToken = ByteArray(32).also { SecureRandom().nextBytes(it) }.let {
        Base64.getUrlEncoder().withoutPadding().encodeToString(it)
    }

    /**
     * The message is cut to 500 characters for the banner, and warning switches the banner between
     * its "warn" and "ok" styles.
     */
    fun renderPage(message: String? = null, warning: Boolean = false): String {
        val active = store.currentManifest()
        val pending = store.recordedManifest()
        // Settings are edited on the pending candidate when one exists, while the back link and
        // the artifact hash still describe the active build.
        val manifest = pending ?: active
        val state = store.buildState()
        val html = createHTML(prettyPrint = true).html {
            head {
                meta { attributes["charset"] = "utf-8" }
                meta(name = "viewport", content = "width=device-width, initial-scale=1")
                link(rel = "stylesheet", href = "asset/dashboard.css")
                title { +"Dashboard settings" }
            }
            body {
                main(classes = "page stack") {
                    div(classes = "head") {
                        div {
                            div(classes = "eyebrow") { +"App-owned controls" }
                            h1(classes = "title") { +"Dashboard settings" }
                            p(classes = "subtitle") {
                                +"Values and grants are applied by Ipek. Dashboard code cannot read undeclared settings or grant itself capabilities."
                            }
                        }
                        // Relative link to the active manifest's first page, falling back to
                        // "overview" when there is no active manifest or it lists no pages.
                        a(classes = "action", href = "view/${active?.pages?.firstOrNull() ?: "overview"}") { +"Back to dashboard" }
                    }
                    if (message != null) {
                        div(classes = "banner ${if (warning) "warn" else "ok"}") { +message.take(500) }
                    }
                    div(classes = "panel stack") {
                        h2 { +"Build status" }
                        div(classes = "row") {
                            span(classes = "dim") { +"Active artifact" }
                            span(classes = "spacer")
                            // Shows only the first 16 characters of the hash, or "none" when
                            // nothing is active.
                            span(classes = "mono") { +(state.activeArtifactHash?.take(16) ?: "none") }
                        }
                        div(classes = "row") {
                            span(classes = "dim") { +"Candidate" }
                            span(classes = "spacer")
                            // Only the exact status "failed" gets warning styling; every other
                            // status, and a missing one, uses the idle pill.
                            span(classes = "pill ${if (state.pendingStatus == "failed") "warn" else "idle"}") {
                                +(state.pendingStatus ?: "none")
                            }
                        }
                        state.pendingMessage?.let { p(classes = "dim") { +it } }
                        p(classes = "dim") {
                            +"Compiler log and source diagnostics are available to your AI through get_dashboard_build_status."
                        }
                    }
                    // With no manifest no form is rendered; saveSettings checks the same case and
                    // returns early.
                    if (manifest == null) {
                        div(classes = "panel missing") {
                            h2 { +"No authored dashboard candidate" }
                            p(classes = "dim") {
                                +"Ask your AI (connected over MCP) to create, build, preview, and activate a dashboard before configuring it here."
                            }
                        }
                    } else {
                        form(action = "settings", method = FormMethod.post, classes = "stack") {
                            // This field name must match the key that saveSettings reads, or every
                            // save is rejected as expired.
                            input(type = InputType.hidden, name = "_ipek_settings_token") {
                                value = formToken
                            }
                            if (pending != null) {
                                div(classes = "banner warn") {
                                    +"These values apply to the pending candidate. Preview it again after saving, then activate it."
                                }
                            }
                            if (manifest.parameters.isNotEmpty()) {
                                div(classes = "panel stack") {
                                    h2 { +"Parameters" }
                                    manifest.parameters.forEach { declaration ->
                                        div(classes = "field") {
                                            label { +declaration.displayName; if (declaration.required) span(classes = "neg") { +" required" } }
                                            if (declaration.description.isNotBlank()) p(classes = "dim") { +declaration.description }
                                            // Stored secrets are never written into the page; the
                                            // placeholder only tells whether one exists. A blank
                                            // submission keeps the stored secret unless the clear
                                            // box is ticked.
                                            if (declaration.secret) {
                                                input(type = InputType.password, name = "secret.${declaration.propertyName}") {
                                                    placeholder = if (store.readSecret(declaration.propertyName) == null) "Not configured" else "Configured — leave blank to keep"
                                                    attributes["autocomplete"] = "new-password"
                                                }
                                                label(classes = "row") {
                                                    input(type = InputType.checkBox, name = "clear.${declaration.propertyName}")
                                                    span { +"Clear stored secret" }
                                                }
                                            } else if (declaration.type == "boolean") {
                                                // Checked only when the stored value parses strictly
                                                // as true, so a stored "TRUE" or a missing value
                                                // shows unchecked.
                                                val checked = store.settingValue(declaration.propertyName, manifest)?.toBooleanStrictOrNull() == true
                                                label(classes = "row") {
                                                    input(type = InputType.checkBox, name = "param.${declaration.propertyName}") { this.checked = checked }
                                                    span { +"Enabled" }
                                                }
                                            } else if (declaration.type == "enum") select {
                                                name = "param.${declaration.propertyName}"
                                                val selected = store.settingValue(declaration.propertyName, manifest)
                                                declaration.options.forEach { value ->
                                                    option { this.value = value; this.selected = value == selected; +value }
                                                }
                                            } else input(type = InputType.text, name = "param.${declaration.propertyName}") {
                                                value = store.settingValue(declaration.propertyName, manifest) ?: ""
                                            }
                                        }
                                    }
                                }
                            }
                            // The grants panel appears only when the manifest declares at least
                            // one workflow, host or datastore write.
                            if (manifest.runsWorkflows.isNotEmpty() || manifest.networkHosts.isNotEmpty() || manifest.datastoreWrite) {
                                val grants = store.grantsFor(manifest)
                                div(classes = "panel stack") {
                                    h2 { +"Capability grants on this computer" }
                                    p(classes = "dim") { +"Changing the dashboard's declared capabilities creates a new capability identity, so these grants do not silently carry over." }
                                    // Checkboxes are named by list index rather than by workflow
                                    // name; saveSettings resolves each index against the manifest
                                    // it reads at save time.
                                    manifest.runsWorkflows.forEachIndexed { index, workflow ->
                                        label(classes = "row") {
                                            input(type = InputType.checkBox, name = "workflow.$index") { checked = grants.runsWorkflows.contains(workflow) }
                                            span { +"May start workflow $workflow" }
                                        }
                                    }
                                    manifest.networkHosts.forEachIndexed { index, host ->
                                        label(classes = "row") {
                                            input(type = InputType.checkBox, name = "host.$index") { checked = grants.networkHosts.contains(host) }
                                            span { +"May send dashboard HTTPS requests to $host" }
                                        }
                                    }
                                    if (manifest.datastoreWrite) label(classes = "row") {
                                        input(type = InputType.checkBox, name = "datastoreWrite") { checked = grants.datastoreWrite }
                                        span { +"May request revision-bound Project DB writes" }
                                    }
                                }
                            }
                            input(type = InputType.submit, classes = "action") { value = "Save dashboard settings" }
                        }
                    }
                    div(classes = "panel stack") {
                        h2 { +"Activity and recovery" }
                        p(classes = "dim") {
                            +"Dashboard actions are recorded in the project-local ${dashboardPath(store.dashboardId)}/action-log.jsonl. Source edits use Agent checkpoints; Project DB is not rolled back with source."
                        }
                    }
                }
            }
        }
        // createHTML emits only the html element, so the doctype is prepended by hand.
        return "<!doctype html>\n" + html
    }

    fun saveSettings(formBody: String): String {
        // Picks the manifest with the same priority as renderPage, pending first, so the saved
        // fields line up with the rendered ones.
        val manifest = store.recordedManifest() ?: store.currentManifest() ?: return renderPage("There is no authored dashboard candidate to configure.", true)
        // Any exception, including every require failure below and decoding errors from parseForm,
        // becomes a warning page showing its message.
        return runCatching {
            val form = parseForm(formBody)
            val submittedToken = form["_ipek_settings_token"].orEmpty()
            // Compared with MessageDigest.isEqual; a missing token becomes an empty string, which
            // never equals the 43-character token.
            require(MessageDigest.isEqual(formToken.toByteArray(), submittedToken.toByteArray())) {
                "The settings form expired. Open Dashboard settings and try again."
            }
            // Values are collected first and written only after the loop, so a validation failure
            // on any parameter stops the save before the store is touched.
            val pendingParameters = linkedMapOf<String, String?>()
            val pendingSecrets = linkedMapOf<String, String?>()
            for (declaration in manifest.parameters) {
                val propertyName = declaration.propertyName
                if (declaration.secret) {
                    // Browsers send a ticked checkbox as "on" and leave an unticked one out
                    // entirely, so a missing key means false.
                    val clear = form["clear.$propertyName"] == "on"
                    val value = form["secret.$propertyName"].orEmpty()
                    // Clearing takes priority over a newly typed value, and a required secret can
                    // never be cleared.
                    if (clear) {
                        require(!declaration.required) { "${declaration.displayName} is required and cannot be cleared." }
                        pendingSecrets[propertyName] = null
                    } else if (value.isNotEmpty()) {
                        pendingSecrets[propertyName] = value
                    } else {
                        // A blank field keeps the existing secret, which a required declaration
                        // must already have stored.
                        require(!declaration.required || store.readSecret(propertyName) != null) { "${declaration.displayName} is required." }
                    }
                } else {
                    // A boolean always becomes the string "true" or "false", so it always passes
                    // validation; other types are taken as typed.
                    val value = when (declaration.type) {
                        "boolean" -> (form["param.$propertyName"] == "on").toString()
                        else -> form["param.$propertyName"].orEmpty()
                    }
                    validateParameter(declaration, value)
                    // An empty value is stored as null, for example a text box emptied by the
                    // user.
                    pendingParameters[propertyName] = value.takeIf { it.isNotEmpty() }
                }
            }
            pendingSecrets.forEach(store::storeSecret)
            pendingParameters.forEach(store::storeParameter)
            // Every declared workflow, host and datastore grant is written, so one left unticked
            // in the form is saved as disabled.
            manifest.runsWorkflows.forEachIndexed { index, workflow ->
                store.setWorkflowEnabled(manifest, workflow, form["workflow.$index"] == "on")
            }
            manifest.networkHosts.forEachIndexed { index, host ->
                store.setHostEnabled(manifest, host, form["host.$index"] == "on")
            }
            if (manifest.datastoreWrite) {
                store.setDatastoreWrite(manifest, form["datastoreWrite"] == "on")
            }
            renderPage("Dashboard settings saved.")
        }.getOrElse { error ->
            renderPage(error.message ?: "Dashboard settings could not be saved.", warning = true)
        }
    }

    /**
     * Caps values at 16,384 characters and requires a non-blank value when the declaration is
     * required. Optional blank values skip the type checks. "3.5" fails for int but passes for
     * float, and unknown types accept any text.
     */
    private fun validateParameter(declaration: DashboardParameterDeclaration, value: String) {
        require(value.length <= 16_384) { "${declaration.displayName} is too large." }
        require(!declaration.required || value.isNotBlank()) { "${declaration.displayName} is required." }
        if (value.isBlank()) return
        when (declaration.type) {
            "boolean" -> requireNotNull(value.toBooleanStrictOrNull()) { "${declaration.displayName} must be true or false." }
            "int" -> requireNotNull(value.toIntOrNull()) { "${declaration.displayName} must be an integer." }
            "float" -> requireNotNull(value.toFloatOrNull()) { "${declaration.displayName} must be a number." }
            "enum" -> require(value in declaration.options) { "${declaration.displayName} must be one of its declared options." }
        }
    }

    /**
     * Splits the body on '&' and URL-decodes each key and value; an entry with no '=' gets an
     * empty value, so "a=1&b" yields a to "1" and b to "". Bodies with more than 250 entries are
     * rejected.
     */
    private fun parseForm(body: String): Map<String, String> {
        if (body.isBlank()) return emptyMap()
        val entries = body.split('&')
        require(entries.size <= 250) { "The settings form contains too many fields." }
        return buildMap {
            for (entry in entries) {
                val separator = entry.indexOf('=')
                val key = URLDecoder.decode(if (separator < 0) entry else entry.substring(0, separator), StandardCharsets.UTF_8)
                val value = URLDecoder.decode(if (separator < 0) "" else entry.substring(separator + 1), StandardCharsets.UTF_8)
                // A blank key, such as the one produced by "&&", or any repeated key makes the
                // whole form invalid, so each field name must appear once.
                require(key.isNotBlank() && key !in this) { "The settings form is invalid." }
                require(value.length <= 16_384) { "A dashboard setting is too large." }
                put(key, value)
            }
        }
    }
}
