package com.quameren.desktop.dashboard

/** Clé d'état d'un tableau de bord. Les parties sont jointes par U+001F, si
 *  bien qu'aucune partie ne peut imiter une frontière entre deux autres. */
internal fun dashboardKey(viewId: String, sourceHash: String, scope: String, vararg parts: String): String =
    "dashboard." + DashboardStore.keyOf((listOf(viewId, sourceHash, scope) + parts.asList()).joinToString("\u001F"))
