/*
 * Keeps the fixed wording that tells dashboard authors how their JavaScript must behave. It offers
 * a brief constant summary for quick reference and a longer contract text reachable only through a
 * getter. Both are plain string literals joined with +, so nothing is computed from project state
 * and every caller sees identical text. The short summary sends readers to a separate style-guide
 * tool for the full rules. The long text covers the script's shape, termination and performance
 * limits, security and publishing rules, and the visual and accessibility baseline.
 */
package com.quameren.desktop.dashboard

/**
 * As an internal object it has one instance per module and no mutable state, so either text can be
 * read from any thread without coordination. The short summary is a const val, which Kotlin
 * requires to be a compile-time constant; that is why it is built only from literals and +, and
 * mixing in any runtime value would stop it compiling as const.
 */
internal object DashboardScriptContract {
    /** Short guidance for dashboard authors; the full contract is returned by [getJavascriptContract]. */
    const val authoringGuidance: String =
        "Dashboard JavaScript uses SDK 1.3 and the existing JavaFX WebView, never Chromium. Before authoring,\n" +
            "read get_dashboard_style_guide for the full shared security/theme contract and runtimeSupport.\n" +
            "Use bounded classic JS over sanitized DOM, retain IBM Plex Sans/Corvalo theme, no endless loops,\n" +
            "credentials, network, eval, native bridge or workflow calls. The opaque frame does not isolate CPU.\n" +
            "Small vendored pure-JS helpers confer no extra capabilities. Verify real WebView interactions,\n" +
            "not only Kotlin/HTML preview. Local interactive snapshots are supported. Hosted publishing is\n" +
            "separately permissioned, requires human sign-in, and remains unavailable until Corvalo's service is configured."

    /**
     * Blank lines (each "\n\n") split the contract into four paragraphs: script form and runtime,
     * termination and performance, security and publishing, then visual and accessibility. Each
     * literal ends with its own "\n", so line breaks are fixed in the text. The rule that query
     * links fail closed is the one PublishedNavigationValidator enforces by rejecting relative
     * links that carry a query. Editing this wording does not change that check, so keep the two
     * in step.
     */
    private val javascriptContract =
        "JavaScript dashboard contract (SDK 1.3): override fun javascript(): String with self-contained classic\n" +
            "JavaScript, normally an IIFE. It runs after the rendered DOM in the EXISTING JavaFX WebView (WebKit),\n" +
            "not Chromium/Chrome, Node or Electron. Never inject script tags or event-handler attributes in render().\n" +
            "Read runtimeSupport; TypeScript compilation, npm/multi-file builds, runtime imports/CDNs and browser\n" +
            "SDK services are not implemented. Small vendored, version-pinned pure-JS helpers are not restricted by\n" +
            "library name; document version/license, stay within the 64 KiB script budget, and test in actual WebView.\n" +
            "Libraries never confer capabilities. The existing Kotlin dependency restrictions remain unchanged.\n\n" +
            "Termination/performance: never use endless loops, busy waits, synchronous XHR, unbounded recursion,\n" +
            "recursive microtask/Promise chains or setInterval polling. Every loop must have an explicit finite\n" +
            "bound from capped input. Cap DOM nodes/results, debounce search (150-250 ms), batch large updates and\n" +
            "yield between batches with setTimeout or requestAnimationFrame; target work slices under 8 ms. Check\n" +
            "cancellation/generation before applying stale batches. Bound retries. Clean up listeners, observers and\n" +
            "timers on teardown/pagehide; avoid duplicate initialization. Do not claim a timeout on the same event\n" +
            "loop can interrupt a stuck script. Test empty, large and malformed input, repeated interactions and\n" +
            "navigation. Preview/compiler success alone is not a browser execution test. Review scripts before\n" +
            "exact-hash activation. These practices reduce accidental hangs; they are NOT a security boundary or\n" +
            "proof of termination. A runaway script can still stall the shared FX thread and require restarting Corvalo.\n\n" +
            "Security: the host supplies an opaque allow-scripts-only sandbox and restrictive CSP. Use only the\n" +
            "rendered, privacy-scrubbed DOM; no parent/top DOM, native bridge, credentials, cookies/storage, files,\n" +
            "network, fetch, beacons, WebSockets, workers, eval/new Function, remote scripts, workflow or API calls.\n" +
            "Use textContent for untrusted strings, not innerHTML. Do not put credentials or raw customer data in\n" +
            "scripts/data attributes. Use RenderContext.link() and evidenceLink() for host-brokered read-only links;\n" +
            "do not manufacture routing messages or URLs. Interactive dashboards cannot contain mutating actions.\n" +
            "External analytics (PostHog or any alternative) are not available; never silently add tracking or claim\n" +
            "a network-enabled provider works. Ask for a separately reviewed capability; do not bypass CSP.\n" +
            "The same interactive frontend can prepare a local static snapshot with finite detail routes and\n" +
            "approved evidence links. Query links and server-rendered search forms fail closed: render a complete\n" +
            "bounded set and filter/sort/search it locally. Dashboards without JavaScript use the SDK's `ctx.collection`.\n" +
            "Direct GitHub/Cloudflare publishing is retired. Publish to Corvalo is moderated and separately permissioned;\n" +
            "preparation is never permission to upload. The exact server destination, audience, policy generation,\n" +
            "candidate hash and explicit confirmation must be preserved. Human sign-in is required and credentials\n" +
            "never enter dashboard source, project data, logs, prompts, or MCP responses. Do not claim the hosted\n" +
            "service or a company tenant is available merely because the client exists; unconfigured hosting fails closed.\n" +
            "Script errors show a generic host notice (no exception text/stack); MCP HTML preview does not execute JS.\n\n" +
            "Visual/accessibility foundation: retain Corvalo's IBM Plex Sans, app light palette, CSS variables and theme\n" +
            "controls. Scope styles under a unique dashboard root. Use var(--ink), var(--ink-2), var(--ink-3), var(--bg),\n" +
            "var(--surface), var(--surface-2), var(--line), var(--accent) (var(--accent-press) for its hover); no CDN fonts or\n" +
            "theme replacement. Fonts by token only: font-family: var(--sans), var(--mono) for labels and buttons, and\n" +
            "var(--serif) (IBM Plex Serif italic) for words someone said or wrote, quoted verbatim. Custom\n" +
            "widgets, charts and layouts are welcome within this foundation. Prefer semantic controls with labels,\n" +
            "keyboard/focus support, accessible summaries and reduced-motion behavior. Feature-detect Web APIs;\n" +
            "provide readable HTML fallbacks if an enhancement fails. Test dense labels, long text and narrow widths."

    /**
     * Returns the same stored string on every call; the property stays private so callers reach
     * the contract only through this method.
     */
    fun getJavascriptContract(): String = javascriptContract
}
