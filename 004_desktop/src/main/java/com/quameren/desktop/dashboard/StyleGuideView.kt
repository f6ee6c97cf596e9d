/*
 * Builds a fixed sample page with kotlinx.html, from header pills and stat tiles to banners, a
 * static table, a form and a publishable collection, so each SDK primitive appears once. render
 * writes static markup straight into the receiver and hands the chart panel, the detail panel and
 * the form to separate renderers through the RenderContext scope. renderCollection builds a
 * collection from three in-memory rows and the incoming ViewState. It then fills the collection's
 * controls form via renderControls, adds sort links and fills the collection region via
 * renderTable. The filter, variant and sort ids declared in renderCollection must match the string
 * keys used by the controls and links.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.Collection
import com.quameren.dashboard.sdk.CollectionField
import com.quameren.dashboard.sdk.CollectionFilter
import com.quameren.dashboard.sdk.CollectionMembership
import com.quameren.dashboard.sdk.CollectionSort
import com.quameren.dashboard.sdk.CollectionVariant
import com.quameren.dashboard.sdk.CollectionVariantMetric
import com.quameren.dashboard.sdk.Column
import com.quameren.dashboard.sdk.DashboardView
import com.quameren.dashboard.sdk.FreshnessStatus
import com.quameren.dashboard.sdk.RenderContext
import com.quameren.dashboard.sdk.RenderMetadata
import com.quameren.dashboard.sdk.Row
import com.quameren.dashboard.sdk.Rows
import com.quameren.dashboard.sdk.ViewState
import java.time.Duration
import java.time.Instant
import kotlinx.html.ButtonType
import kotlinx.html.FORM
import kotlinx.html.FlowContent
import kotlinx.html.button
import kotlinx.html.caption
import kotlinx.html.code
import kotlinx.html.div
import kotlinx.html.footer
import kotlinx.html.h1
import kotlinx.html.h2
import kotlinx.html.label
import kotlinx.html.main
import kotlinx.html.option
import kotlinx.html.p
import kotlinx.html.pre
import kotlinx.html.section
import kotlinx.html.select
import kotlinx.html.span
import kotlinx.html.table
import kotlinx.html.tbody
import kotlinx.html.td
import kotlinx.html.th
import kotlinx.html.thead
import kotlinx.html.tr

// Renders every supported SDK primitive as a living style guide.
class StyleGuideView : DashboardView() {
    /**
     * The receiver is the output container, and the returned metadata comes from context.dataAsOf,
     * not from the rows shown.
     */
    override fun FlowContent.render(
        context: RenderContext,
        state: ViewState,
    ): RenderMetadata {
        // Naming the receiver keeps the top-level main call visibly tied to the FlowContent passed
        // in, since `this` changes inside each nested builder lambda.
        val content = this
        content.main(classes = "page") {
            div(classes = "head") {
                div {
                    div(classes = "eyebrow") { +"Nimbus dashboard system" }
                    h1(classes = "title") { +"Living style guide" }
                    p(classes = "subtitle") { +"Every supported primitive, rendered by the real SDK." }
                }
                span(classes = "pill accent") { +"SDK 1.5.0" }
            }

            section("section") {
                h2 { +"Layout and values" }
                div(classes = "grid") {
                    div(classes = "stat") {
                        div(classes = "eyebrow") { +"Completed" }
                        div(classes = "num pos") { +"1,284" }
                    }
                    div(classes = "stat") {
                        div(classes = "eyebrow") { +"Failed" }
                        div(classes = "num neg") { +"12" }
                    }
                    div(classes = "stat muted") {
                        div(classes = "eyebrow") { +"Median duration" }
                        // Unlike the neighbouring hard-coded figures, this value goes through
                        // context.duration, so an 83-second span is shown in whatever format the
                        // RenderContext applies.
                        div(classes = "mono num") { +context.duration(Duration.ofSeconds(83)) }
                    }
                }

                div(classes = "row") {
                    span(classes = "pill idle") { +"Idle" }
                    span(classes = "pill run") { +"Running" }
                    span(classes = "pill ok") { +"Succeeded" }
                    span(classes = "pill warn") { +"Partial" }
                    span(classes = "pill crit") { +"Failed" }
                    span(classes = "pill muted") { +"Muted" }
                    // An empty span is emitted here as a layout element between the status pills
                    // and the badge.
                    span(classes = "spacer") { }
                    span(classes = "badge") { +"Z" }
                }
            }

            section("section split") {
                // panel is reached through with(context) because it needs the RenderContext and
                // the current section together; VolumeChartRenderer is passed as an object, while
                // DetailPanelRenderer is built with the context.
                with(context) { panel("chart", VolumeChartRenderer) }
                with(context) { panel("detail", DetailPanelRenderer(context)) }
            }

            section("section") {
                div(classes = "banner") { +"Neutral information" }
                div(classes = "banner alert") { +"Critical attention" }
                div(classes = "banner warn") { +"Review warnings" }
                div(classes = "banner ok") { +"Everything is healthy" }
            }

            section("section") {
                div(classes = "filters") {
                    label(classes = "field") {
                        +"Source"
                        select {
                            option { +"All sources" }
                            option { +"Zendesk" }
                        }
                    }
                    // ButtonType.button gives these chips no submit behaviour; they only show the
                    // selected and unselected looks.
                    button(type = ButtonType.button, classes = "chip accent") { +"Active" }
                    button(type = ButtonType.button, classes = "chip") { +"Archived" }
                }

                div(classes = "tablewrap") {
                    table(classes = "table") {
                        caption { +"Recent workflow runs" }
                        thead(classes = "sticky") {
                            tr {
                                th { +"Workflow" }
                                th(classes = "num") { +"Items" }
                                th { +"Status" }
                            }
                        }
                        tbody {
                            tr {
                                td { +"Feedback triage" }
                                td(classes = "num") { +"42" }
                                td { span(classes = "pill ok") { +"Succeeded" } }
                            }
                        }
                    }
                }
                div(classes = "row") {
                    button(type = ButtonType.button, classes = "pager") { +"Previous" }
                    button(type = ButtonType.button, classes = "pager") { +"Next" }
                }
            }

            section("section grid") {
                div(classes = "empty") { +"No rows matched this filter." }
                div(classes = "stale") { +"Data is older than expected." }
                div(classes = "missing") { +"This source is unavailable." }
            }

            section("section") {
                with(context) {
                    // The form id and the ExampleFormRenderer block go to the context's form
                    // helper, which is reached through the same with(context) scope as panel.
                    form("style-guide-action", block = ExampleFormRenderer)
                }
                pre(classes = "mono") {
                    // A raw string keeps the braces and comment markers as literal sample text
                    // inside the code block.
                    code { +"""div("panel") { /* compose primitives */ }""" }
                }
            }

            section("section") {
                h2 { +"Publishable collection" }
                p(classes = "dim") {
                    +"One typed collection serves the in-app view and a read-only publication: search, a token filter, "
                    +"a fixed-window variant metric, sort links, ranks, and pagination without a render-target branch."
                }
                // Here `this` is the enclosing section, so the collection's controls, links and
                // table are written inside it.
                renderCollection(this, context, state)
            }

            footer(classes = "foot") {
                span { +"App-owned stylesheet" }
                span(classes = "dim") { +"Rendered headlessly" }
            }
        }
        // A fixed instant and FRESH status make the reported freshness the same on every render,
        // whatever the current clock.
        return context.dataAsOf(Instant.parse("2026-08-31T12:00:00Z"), FreshnessStatus.FRESH)
    }

    // Builds the sample needs collection with its controls, sort links and ranked table.
    private fun renderCollection(content: FlowContent, context: RenderContext, state: ViewState) {
        // Each Column index is the position of its value in every Row list below, so the order of
        // the names and the values must stay aligned.
        val columns = listOf(
            Column(0, "need_id"),
            Column(1, "title"),
            Column(2, "source_tokens"),
            Column(3, "mentions_all"),
            Column(4, "mentions_30d"),
            Column(5, "last_heard_at"),
        )
        // source_tokens holds space-separated tokens for the token filter, so n1 matches both the
        // "zendesk" and "appstore" options. n2 is the only row whose 30-day count is 0.
        val rows = Rows(
            columns,
            listOf(
                Row(columns, listOf("n1", "Combine trips into one Travel Book", "zendesk appstore", 58L, 8L, 1788476400000)),
                Row(columns, listOf("n2", "Allow trips with overlapping dates", "zendesk", 49L, 0L, 1788390000000)),
                Row(columns, listOf("n3", "Add captions to individual photos", "appstore playstore", 42L, 5L, 1788303600000)),
            ),
        )
        // The single variant named "window" starts at "all" and allows only "all" and "30d";
        // renderControls offers exactly these option values.
        val window = CollectionVariant.single("window", "all", listOf("all", "30d"))
        // The metric reads a different column per window option: under "all" the rows give 58, 49
        // and 42, and under "30d" they give 8, 0 and 5.
        val mentions = CollectionVariantMetric.number(
            "mentions",
            window,
            mapOf("all" to CollectionField.number("mentions_all"), "30d" to CollectionField.number("mentions_30d")),
        )
        // The same state passed to render is handed in here. The ids declared here ("needs",
        // "source", "window", "mentions", "recent") are the keys later used by the controls, sort
        // links and default sort, so renaming one means renaming all its uses.
        val collection = context.collection(
            id = "needs",
            state = state,
            rows = rows,
            rowId = CollectionField.text("need_id"),
            search = listOf(CollectionField.text("title")),
            variants = listOf(window),
            metrics = listOf(mentions),
            filters = listOf(CollectionFilter.tokens("source", "source_tokens")),
            sorts = listOf(
                CollectionSort.metric("mentions", mentions),
                CollectionSort.instant("recent", "last_heard_at"),
            ),
            defaultSort = "mentions",
            membership = listOf(CollectionMembership.metricPositive(mentions)),
            pageSize = 100,
        )
        // controls supplies a FORM receiver, so renderControls writes its inputs into that form.
        collection.controls(content) {
            renderControls(collection, this)
        }
        content.div(classes = "row") {
            span(classes = "dim") { +"Rank by" }
            // Each sortLink id must name a sort declared in the collection: "mentions" sorts by
            // the variant metric and "recent" by last_heard_at.
            collection.sortLink(this, "mentions", "Mentions")
            collection.sortLink(this, "recent", "Recent")
            span(classes = "dim") { +"Evidence:" }
            with(context) {
                // evidenceLink is another RenderContext-scoped helper, so it needs with(context)
                // and the current row div as receivers.
                evidenceLink(
                    "https://support.example.com/tickets/110053",
                    "Open ticket #110053",
                )
            }
        }
        // region supplies the container for the ranked table, kept separate from the controls form
        // above.
        collection.region(content) {
            renderTable(collection, mentions, this)
        }
    }

    /**
     * Writes the collection's inputs in order: search over title, the source token filter, the
     * window variant, then the apply button.
     */
    private fun renderControls(collection: Collection, form: FORM) {
        collection.searchInput(form, "Search needs")
        // The option values must equal tokens found in source_tokens; the second value of each
        // pair is only the visible label.
        collection.filterSelect(
            form,
            "source",
            listOf("zendesk" to "Zendesk", "appstore" to "App Store", "playstore" to "Play Store"),
            "Sources",
        )
        // "all" and "30d" must match the variant's declared options, or a choice would name a
        // window the metric has no column for.
        collection.variantSelect(form, "window", listOf("all" to "All time", "30d" to "Last 30 days"), "Window")
        collection.applyButton(form)
    }

    /**
     * Only the header is static; the rows come from the collection, so their count and order
     * follow its sort, search and filter.
     */
    private fun renderTable(
        collection: Collection,
        mentions: CollectionVariantMetric,
        content: FlowContent,
    ) {
        content.div(classes = "tablewrap") {
            table(classes = "table") {
                thead {
                    tr {
                        th(classes = "num") { +"#" }
                        th { +"User need" }
                        th(classes = "num") { +"Mentions" }
                    }
                }
                tbody {
                    // items writes one row per collection item, each formatted by a
                    // MetricRowRenderer given the same mentions metric the sort uses.
                    collection.items(this, MetricRowRenderer(mentions))
                }
            }
        }
    }
}
