package com.quameren.desktop.dashboard

import kotlin.io.readBytes

internal object DashboardStylesheet {
    fun loadStylesheet(): String = buildString {
        // Palette variables first, then the app's own stylesheet.
        append(PaletteCss.toCss())
        append('\n')
        // Falls back to the context class loader when the first lookup finds nothing.
        val url = javaClass.getResource("/dashboard/dashboard.css")
            ?: Thread.currentThread().contextClassLoader.getResource("/dashboard/dashboard.css".removePrefix("/"))
            ?: error("Missing app-owned dashboard stylesheet /dashboard/dashboard.css")
        // The bytes are decoded as UTF-8 whatever the platform default charset is.
        append(String(url.readBytes(), Charsets.UTF_8))
    }

    val fontFiles: List<String> = listOf(
        "IBMPlexSans-Regular.ttf",
        "IBMPlexSans-Medium.ttf",
        "IBMPlexSans-SemiBold.ttf",
        "IBMPlexSans-Bold.ttf",
        "IBMPlexMono-Regular.ttf",
        "IBMPlexMono-Medium.ttf",
        "IBMPlexMono-SemiBold.ttf",
        "IBMPlexSerif-Italic.ttf",
    )
}
