/*
 * Builds the Markdown-style help text that dashboard authors read: markup rules, CSS, SDK API and
 * build limits. Each describe function fills a StringBuilder through the private `section` helper
 * ("# " headings) and `bullet` helper ("- " lines). The lists they print are read at call time
 * from other objects (DashboardMarkupChecker, DashboardCssValidator, DependencyPolicy,
 * BytecodeBoundaryChecker, PaletteCss, DashboardStyleClasses), so the text changes when those
 * lists change. The bundled SDK source is loaded lazily and is only needed by `describeApi`.
 */
package com.quameren.desktop.dashboard

import com.quameren.desktop.mcp.KotlinSourceReference

object DashboardGuides {
    /** Bundled dashboard SDK source, loaded on first use. */
    val sdkSource: KotlinSourceReference by lazy {
        // The resource path is absolute, so it is resolved from the classpath root rather than
        // from this class's package.
        val resource = "/claude-context/dashboard-sdk-combined.kt"
        // A null stream skips reading and falls through to `error`, which throws
        // IllegalStateException. `use` closes the reader once `readText` returns. Because the
        // delegate is lazy, a failure surfaces on the first access of `sdkSource`, not when the
        // object is created.
        val text = DashboardGuides::class.java.getResourceAsStream(resource)
            ?.bufferedReader()
            ?.use { it.readText() }
            ?: error("Missing bundled dashboard SDK source $resource")
        KotlinSourceReference(text)
    }

    /**
     * Emits a heading, an intro line and one bullet per rule. `trimEnd` strips the trailing
     * newline left by the last `appendLine`.
     */
    fun describeMarkupRules(): String = buildString {
        section("Dashboard markup rules (page dashboards only)")
        appendLine(
            "A data dashboard has no server-rendered markup; its view builds the DOM with `v.h` (section `view`). " +
                "For page dashboards, the candidate build renders every page and rejects markup that breaks these rules:"
        )
        bullet("The document must start in standards mode (`<!DOCTYPE html>`).")
        // `joinToString` uses its default ", " separator, so this renders as "`<script>`,
        // `<style>`, …" in list order.
        bullet(
            "These elements are rejected: ${rejectedElements.joinToString { "`<$it>`" }}, " +
                "and `<meta http-equiv=\"refresh\">`. Put layout CSS in `stylesheet()` and " +
                "scripts in `javascript()`."
        )
        bullet("Event-handler attributes (`on…`) and `data-theme` are rejected.")
        // The attribute names are sorted alphabetically, so the printed order is fixed whatever
        // order the source collection has.
        bullet(
            "URL attributes (${DashboardMarkupChecker.urlAttributes.sorted().joinToString { "`$it`" }}, " +
                "and `srcset`) must stay inside the dashboard: no absolute, protocol-relative, " +
                "`data:` or `javascript:` URLs. Use `RenderContext`'s `link()` and `asset()`, " +
                "and its `pageLink` / `evidenceLink` helpers."
        )
        bullet(
            "`action` / `formaction` may only target a dashboard action route " +
                "(`../action/<actionId>`) declared in the trusted declaration. In a published snapshot `ctx.form` " +
                "actions render as disabled blocks; any other form must be a same-page GET form."
        )
        bullet(
            "Inline `style` may contain only " +
                "${DashboardMarkupChecker.fractionVariables.joinToString { "`$it`" }}, " +
                "each at most once, as a unitless fraction from 0 to 1 (for example `--w:.42`). The chart, bar and meter classes read them."
        )
        bullet("Markup must never contain a configured secret value.")
        // "section `css`" refers to the `css` entry in `sectionNames`.
        bullet(
            "Classes outside Lumora's vocabulary (section `css`) produce an " +
                "`unknown-class` warning; use your own classes only under your dashboard's root class."
        )
    }.trimEnd()

    fun describeCss(): String = buildString {
        section("Lumora dashboard CSS")
        appendLine(
            "Lumora owns the base stylesheet and the light palette. Compose pages from these classes first:"
        )
        // Each category becomes one bullet, and every class name in it gets a leading dot, e.g.
        // "`.card`".
        DashboardStyleClasses.categoryClassNames.forEach { (category, classes) ->
            bullet("$category: ${classes.joinToString { "`.$it`" }}")
        }
        appendLine()
        appendLine("Palette custom properties (read with `var(--name)`; never redefine them):")
        // All palette variable names go on a single comma-separated line rather than as bullets.
        appendLine(PaletteCss.variableNames.joinToString(", ") { "`$it`" })
        appendLine()
        appendLine(
            "`--accent` is Lumora's orange: use it for fills, borders, bars and large numbers, " +
                    "not body-size text (use `--accent-ink`). `.action.accent` is the one filled call to action " +
                    "per view. `aria-current` on an `a.action`/`a.pager` marks the selected tab or page " +
                    "(ink fill); on a `.chip` it marks the selected filter (orange tint). `.eyebrow` and " +
                    "`.table th` use `--mono` (IBM Plex Mono)."
        )
        appendLine()
        appendLine(
            "Your own CSS goes in `stylesheet()`, at most 128 KiB, " +
                    "with every selector under a unique root class of your dashboard. It is rejected when it:"
        )
        // Validator messages are printed verbatim as bullets. The colour rule below is added as
        // one more bullet after them.
        DashboardCssValidator.getRuleMessages().forEach { bullet(it) }
        bullet(
            "uses colours other than palette variables and CSS keywords: no hex, `rgb()`, `hsl()`, `hwb()`, " +
                    "`lab()`, `lch()`, `oklab()`, `oklch()`, `color()` or named colours. The hex check runs over " +
                    "the whole stylesheet, so an ID selector such as `#bad` or `#face` is rejected too. Tint " +
                    "with `color-mix()` over palette variables."
        )
    }.trimEnd()

    /**
     * Delegates entirely to DashboardDocs; nothing is added here.
     */
    fun describeDataDashboard(): String = DashboardDocs.runtimeReference()
    /**
     * Unlike the other describe functions, this output is not trimmed, so it ends with whatever
     * `sdkSource.index()` returns. This is the first reader of `sdkSource`, so a missing SDK
     * resource raises its error from here.
     */
    fun describeApi(): String = buildString {
        section("Dashboard SDK API (package com.quameren.dashboard.sdk)")
        appendLine(
            "A dashboard is one `Dashboard.kt` with a no-argument class extending `DashboardView`. " +
                    "Import `com.quameren.dashboard.sdk.*`. " +
                "A data dashboard (SDK 1.5) overrides `data(ctx: DataContext): DashboardData` " +
                    "(datasets: `PublicationDataset`, `PublicationColumn`, `PublicationColumnType`), " +
                    "`javascript()` and `handleAction`; see `DataContext`, `DashboardData` " +
                    "and `PublicationDataset`. Page dashboards (SDK 1.0-1.4) render with kotlinx.html in " +
                    "`FlowContent.render(ctx: RenderContext, state: ViewState): RenderMetadata`. " +
                    "`create_dashboard_source` writes a data dashboard starter."
        )
        appendLine()
        appendLine(
            "Look up one declaration with `symbol`, for example `symbol=\"RenderContext\"` (class outline " +
                    "with member signatures), `symbol=\"RenderContext.query\"` or `symbol=\"Row\"`."
        )
        appendLine()
        appendLine("Public declarations by file:")
        append(sdkSource.index())
    }

    fun describeBuild(): String = buildString {
        section("Dashboard build and libraries")
        bullet(
            "Kotlin 2.2.21 on JVM 21. The compile classpath holds the dashboard SDK and kotlinx-html 0.12.0. " +
                "There is no JSON library unless you declare one."
        )
        // Allowlisted dependency names are sorted so the printed list is stable.
        bullet(
            "Extra dependencies go in the trusted declaration (`set_dashboard_declaration`), each pinned to one exact version, " +
                "and only from this allowlist: ${DependencyPolicy.allowedDependencies.sorted().joinToString { "`$it`" }}."
        )
        // Every pinned entry produces its own bullet, and the serialization note is repeated in
        // each one.
        DependencyPolicy.pinnedVersions.forEach { (name, version) ->
            bullet(
                "`$name` is shared with Lumora and must be version $version. No serialization compiler plugin is applied, " +
                    "so `@Serializable` classes don't compile; parse with `Json.parseToJsonElement`."
            )
        }
        // Banned keywords are wrapped in double quotes, not backticks.
        bullet("Dependencies whose name contains ${DependencyPolicy.bannedKeywords.joinToString { "\"$it\"" }} are always rejected.")
        // Prefixes are stored with '/' separators and shown with dots, so a prefix such as
        // "java/net/" would read "`java.net.`".
        bullet(
            "The compiled classes may not reference: ${BytecodeBoundaryChecker.forbiddenPrefixes.joinToString { "`${it.replace('/', '.')}`" }}. " +
                "So no files, network, processes, threads, reflection, randomness, `System.currentTimeMillis()` or `UUID`: use `ctx` for data and time."
        )
    }.trimEnd()

    @JvmField
    val rejectedElements: List<String> = listOf(
        "script",
        "style",
        "base",
        "iframe",
        "object",
        "embed",
        "foreignObject"
    )

    /**
     * Private extensions keep `bullet` and `section` usable only inside this object's
     * `buildString` blocks.
     */
    private fun StringBuilder.bullet(text: String) {
        appendLine("- $text")
    }

    /**
     * The blank line after the heading separates it from the body that follows.
     */
    private fun StringBuilder.section(title: String) {
        appendLine("# $title")
        appendLine()
    }

    /**
     * The markup and CSS texts refer to the "view" and "css" entries here when they point readers
     * to another section.
     */
    val sectionNames: List<String> = listOf(
        "guide",
        "view",
        "api",
        "css",
        "libraries",
        "markup",
        "pages"
    )
}
