/*
 * Lists the allowed dashboard style class names in fixed categories and exposes their combined
 * set. Some names belong to more than one category.
 */
package com.quameren.desktop.dashboard

/// Style class names grouped by category.
internal object DashboardStyleClasses {
    /**
     * linkedMapOf keeps categories in the declared order when iterated.
     */
    val categoryClassNames: Map<String, Set<String>> = linkedMapOf(
        "page" to setOf("page", "section", "head", "foot"),
        "layout" to setOf("row", "stack", "split", "grid", "spacer", "collection", "inline"),
        "container" to setOf("panel", "stat", "banner", "alert"),
        "text" to setOf("eyebrow", "title", "subtitle", "dim", "mono", "num"),
        "value" to setOf("pos", "neg", "muted"),
        "table" to setOf("tablewrap", "table", "num", "sticky"),
        "marker" to setOf("pill", "accent", "ok", "crit", "muted", "idle", "run", "warn"),
        "chart" to setOf("chart", "bars", "bar", "up", "down", "axis", "meter"),
        "control" to setOf("link", "action", "pager", "filters", "chip", "field", "menu"),
        "badge" to setOf("badge"),
        "state" to setOf("empty", "stale", "missing"),
    )

    /**
     * toSet removes duplicates such as "num" and "muted", so this set has fewer entries than all
     * the category sets added together.
     */
    val allClassNames: Set<String> = categoryClassNames.values.flatten().toSet()
}
