/*
 * Renders a dashboard definition into one self-contained HTML page and keeps it as a single
 * preview file in the named dashboard's storage directory. Writing renders the markup, enforces a
 * byte cap, runs the markup checker against the current data, and only then stores the page
 * through a temporary file. Reading applies the same cap and checker again, so a stored page that
 * no longer passes is treated as absent. Each public method first calls checkStorageSafe on the
 * project directory before it touches the file.
 */
package com.quameren.desktop.dashboard

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.time.Instant
import kotlin.math.abs
import kotlinx.html.body
import kotlinx.html.caption
import kotlinx.html.div
import kotlinx.html.footer
import kotlinx.html.h1
import kotlinx.html.h2
import kotlinx.html.head
import kotlinx.html.html
import kotlinx.html.link
import kotlinx.html.main
import kotlinx.html.meta
import kotlinx.html.p
import kotlinx.html.section
import kotlinx.html.span
import kotlinx.html.table
import kotlinx.html.tbody
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.thead
import kotlinx.html.title
import kotlinx.html.tr
import kotlinx.html.stream.createHTML

/**
 * The data supplier is called on every write and read, so the markup is checked against the data
 * available at that moment.
 */
internal class StaticPreviewGenerator(
    private val projectDir: File,
    private val dashboardName: String = "project-dashboard",
    private val dataSupplier: () -> DashboardAvailability = { DashboardAvailability.Available(emptyList()) },
) {
    companion object {
        /**
         * Byte cap shared by writing and reading; it matches the 512 KiB figure in the error
         * message.
         */
        private const val MAX_HTML_BYTES = 524_288L
    }

    private val outputDir = projectDir.dashboardDir(dashboardName)
    private val previewFile = File(outputDir, "static-preview.html")

    fun hasPreview(): Boolean {
        projectDir.checkStorageSafe(dashboardName)
        return previewFile.isFile
    }

    fun writePreview(definition: DashboardStaticDefinition): DashboardStaticDocument {
        projectDir.checkStorageSafe(dashboardName)
        val html = renderHtml(definition)
        // The cap is measured in encoded bytes, not characters, so multi-byte text counts at its
        // full size.
        require(html.toByteArray().size <= MAX_HTML_BYTES) {
            "The static compatibility dashboard exceeds the 512 KiB limit."
        }
        // Validation runs before anything touches the disk, so a rejected render leaves any
        // previous preview untouched.
        val validation = DashboardMarkupChecker.checkMarkup(html, dataSupplier())
        require(validation.hasNoRejections()) {
            // Only the first rejection's message is reported, with a generic message if the list
            // is empty.
            validation.getRejections().firstOrNull()?.message ?: "The generated dashboard did not pass validation."
        }

        outputDir.mkdirs()
        // The temporary file sits in the output directory itself, so the move below stays within
        // one file system.
        val temp = Files.createTempFile(outputDir.toPath(), ".static-preview.", ".tmp")
        try {
            Files.writeString(temp, html)
            // Fall back to a plain replace when the file system cannot move atomically.
            runCatching {
                Files.move(
                    temp,
                    previewFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }.getOrElse {
                Files.move(temp, previewFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp path no longer exists and this does nothing; after
            // a failed write or move it removes the partial file.
            Files.deleteIfExists(temp)
        }
        // The timestamp comes from the stored file, so a later read of the same file reports the
        // same time.
        return buildPreview(html, validation, Instant.ofEpochMilli(previewFile.lastModified()))
    }

    fun readPreview(): DashboardStaticDocument? {
        projectDir.checkStorageSafe(dashboardName)
        // A missing or oversized file yields null without reading its contents.
        if (!previewFile.isFile || previewFile.length() > MAX_HTML_BYTES) return null
        // Any exception while reading or checking also yields null, so callers cannot tell a
        // corrupt file from a missing one.
        return runCatching {
            val html = previewFile.readText()
            val validation = DashboardMarkupChecker.checkMarkup(html, dataSupplier())
            if (!validation.hasNoRejections()) return@runCatching null
            buildPreview(html, validation, Instant.ofEpochMilli(previewFile.lastModified()))
        }.getOrNull()
    }

    fun deletePreview(): Boolean {
        projectDir.checkStorageSafe(dashboardName)
        // Returns true when the file is already gone, so repeated deletes succeed; false only when
        // an existing file could not be deleted.
        return !previewFile.exists() || previewFile.delete()
    }

    // The identifier is derived from the content, so identical HTML always gets the same
    // "static-preview-" id whenever it was written.
    private fun buildPreview(
        html: String,
        validation: DashboardValidationResult,
        renderedAt: Instant,
    ): DashboardStaticDocument = DashboardStaticDocument(
        html,
        "static-preview-${sha256Hex(html)}",
        renderedAt,
        validation,
    )

    // Each digest byte becomes two lowercase hex digits, giving a 64-character string.
    private fun sha256Hex(value: String): String = MessageDigest.getInstance("SHA-256")
        .digest(value.toByteArray())
        .joinToString("") { "%02x".format(it) }

    // Picks at most [count] evenly spaced points for the axis labels.
    private fun List<DashboardStaticChartPoint>.samplePoints(count: Int = 12): List<DashboardStaticChartPoint> {
        // Lists no longer than count are returned as they are.
        if (size <= count) return this
        // Index i maps to i·lastIndex/(count−1), which always includes the first and last points;
        // with 25 points and count 12 this picks 0, 2, 4, 6, 8, 10, 13, 15, 17, 19, 21, 24. The
        // product is computed as a Long to avoid Int overflow.
        val indices = (0 until count)
            .map { ((it.toLong() * (lastIndex)) / (count - 1)).toInt() }
            .distinct()
        return indices.map { get(it) }
    }

    private fun renderHtml(definition: DashboardStaticDefinition): String {
        // Text added with the unary plus is escaped by kotlinx.html, so definition strings cannot
        // inject markup.
        val markup = createHTML(prettyPrint = true).html {
            head {
                meta { charset = "utf-8" }
                meta(name = "viewport", content = "width=device-width, initial-scale=1")
                // The stylesheet path is relative to the preview file's location.
                link(href = "../asset/dashboard.css", rel = "stylesheet")
                title { +definition.title }
            }
            body {
                main(classes = "page") {
                    div(classes = "head") {
                        div {
                            div(classes = "eyebrow") { +definition.eyebrow }
                            h1(classes = "title") { +definition.title }
                            definition.subtitle?.let { subtitle ->
                                p(classes = "subtitle") { +subtitle }
                            }
                        }
                        span(classes = "pill accent") { +"AI preview" }
                    }

                    // The metrics section is left out entirely when there are no metrics, rather
                    // than rendered empty.
                    if (definition.metrics.isNotEmpty()) {
                        section(classes = "section") {
                            div(classes = "grid") {
                                definition.metrics.forEach { metric ->
                                    div(classes = "stat") {
                                        div(classes = "eyebrow") { +metric.label }
                                        div(classes = metric.toneClass()) { +metric.value }
                                        metric.detail?.let { detail -> div(classes = "dim") { +detail } }
                                    }
                                }
                            }
                        }
                    }

                    definition.chart?.let { chart ->
                        section(classes = "section") {
                            div(classes = "panel") {
                                div(classes = "row") {
                                    h2 { +chart.title }
                                    chart.detail?.let { detail ->
                                        span(classes = "spacer")
                                        span(classes = "dim") { +detail }
                                    }
                                }
                                div(classes = "chart") {
                                    // The largest absolute value scales every bar; with no points,
                                    // or when all values are zero, it falls back to 1.0 to avoid
                                    // dividing by zero.
                                    val maxMagnitude = chart.points.maxOfOrNull { kotlin.math.abs(it.value) }
                                        ?.takeIf { it > 0.0 }
                                        ?: 1.0
                                    div(classes = "bars") {
                                        chart.points.forEach { point ->
                                            div(classes = if (point.value < 0) "bar down" else "bar up") {
                                                attributes["style"] =
                                                    "--h:${(abs(point.value) / maxMagnitude).coerceIn(0.02, 1.0)}"
                                            }
                                        }
                                    }
                                    // Axis labels use at most twelve sampled points, while every
                                    // point still gets a bar.
                                    div(classes = "axis") {
                                        +chart.points.samplePoints().joinToString("  ·  ") { point ->
                                            "${point.label} ${point.value.deltaText()}"
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (definition.panels.isNotEmpty()) {
                        section(classes = "section grid") {
                            definition.panels.forEach { stringPanel ->
                                div(classes = "panel stack") {
                                    div(classes = "row") {
                                        h2 { +stringPanel.title }
                                        stringPanel.status?.let { status ->
                                            span(classes = "spacer")
                                            span(classes = "pill ${status.statusClass()}") { +status }
                                        }
                                    }
                                    stringPanel.body?.let { panelBody -> p { +panelBody } }
                                    stringPanel.items.forEach { item ->
                                        div(classes = "row") {
                                            span(classes = "accent") { +"•" }
                                            span { +item }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    definition.tables.forEach { stringTable ->
                        section(classes = "section") {
                            div(classes = "tablewrap") {
                                table(classes = "table") {
                                    caption { +stringTable.title }
                                    thead(classes = "sticky") {
                                        tr {
                                            stringTable.columns.forEach { column -> th { +column } }
                                        }
                                    }
                                    tbody {
                                        stringTable.rows.forEach { row ->
                                            tr {
                                                // Cells follow the column count: a missing cell
                                                // shows "—", and cells beyond the last column are
                                                // dropped.
                                                stringTable.columns.indices.forEach { column ->
                                                    td { +(row.getOrNull(column) ?: "—") }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // The footer is always emitted, even when the definition has no sections.
                    footer(classes = "foot") {
                        span { +"Created by your AI over MCP" }
                        span(classes = "dim") { +"Static demo dashboard" }
                    }
                }
            }
        }
        // kotlinx.html does not emit a doctype, so it is prepended to the markup.
        return "<!doctype html>\n" + markup
    }

    // Matching ignores case; any tone other than positive or negative gets the plain number style.
    private fun DashboardStaticMetric.toneClass(): String = when (tone.lowercase()) {
        "positive" -> "num pos"
        "negative" -> "num neg"
        else -> "num"
    }

    // Matching ignores case, and any unrecognised status falls back to the muted style.
    private fun String.statusClass(): String = when (lowercase()) {
        "critical", "blocked", "failed" -> "crit"
        "warning", "partial", "attention" -> "warn"
        "running", "active" -> "run"
        "ready", "healthy", "succeeded", "success", "completed", "complete" -> "ok"
        else -> "muted"
    }

    private fun Double.deltaText(): String {
        // Whole numbers print without decimals, and the rest use two decimals in the default
        // locale: 3.0 gives "+3", −1.256 gives "-1.26", and 0.0 gives "0".
        val formatted = if (this % 1.0 == 0.0) toLong().toString() else "%.2f".format(this)
        return if (this > 0.0) "+$formatted" else formatted
    }
}
