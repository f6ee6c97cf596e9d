/*
 * Supplies the stylesheet, script and font bytes for published dashboards from bundled resources,
 * and builds file names from a content digest.
 */
package com.quameren.desktop.dashboard

import kotlin.text.Charsets

internal object PublicationAssets {
    val fontNames: List<String> = DashboardStylesheet.fontFiles

    /**
     * Matches only the exact double-quoted form url("name"); single-quoted or unquoted references
     * stay unchanged.
     */
    fun publicationCss(): ByteArray {
        var css = DashboardStylesheet.loadStylesheet()
        fontNames.forEach { fontName ->
            // Point font URLs at the fonts/ subdirectory of the published output.
            css = css.replace("url(\"$fontName\")", "url(\"fonts/$fontName\")")
        }
        return css.toByteArray(Charsets.UTF_8)
    }

    fun publicationScript(): ByteArray = readResource("/dashboard/publication.js")

    fun loadFont(name: String): ByteArray {
        // Rejects names outside the stylesheet's font list with IllegalArgumentException before
        // any resource lookup.
        require(name in fontNames) { "Unknown publication font '$name'" }
        return readResource("/fonts/$name")
    }

    /**
     * Keeps at most 16 digest characters: base app, extension js gives app.<digest prefix>.js.
     */
    fun hashedAssetName(base: String, extension: String, bytes: ByteArray): String =
        "$base.${DashboardStore.digestOf(bytes).take(16)}.$extension"

    private fun readResource(path: String): ByteArray {
        // A missing resource means the application bundle is broken.
        val stream = checkNotNull(PublicationAssets::class.java.getResourceAsStream(path)) {
            "Publication asset $path is missing from the application bundle"
        }
        return stream.use { it.readBytes() }
    }
}
