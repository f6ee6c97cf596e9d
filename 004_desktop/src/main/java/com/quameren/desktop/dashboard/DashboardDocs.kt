/*
 * Holds the fixed help texts for the style guide tool: a short overview, a long Markdown guide,
 * and a runtime reference built on demand. The overview and guide are plain string values fixed
 * once the object is initialized. runtimeReference builds its Markdown anew on each call from
 * DashboardPage.apiDeclarations, a fixed list of stylesheet classes and the private example
 * script. The bullet list in the reference keeps the order of those declarations. The object
 * declares only read-only vals, so its texts can be read in any order.
 */
package com.quameren.desktop.dashboard

/**
 * Texts for `get_dashboard_style_guide`: an overview of the SDK 1.5 data-dashboard model, the guide, and the
 * reference of the `ipek` view runtime.
 */
internal object DashboardDocs {
    /**
     * The line breaks are written out as "\n" inside the concatenated literals, so the text wraps
     * exactly where the source does. The last segment has no trailing newline, so the text ends at
     * "fails.".
     */
    val overviewText =
        "New dashboards are data dashboards (SDK 1.5, declaration \"model\": \"data\"): data(ctx) in Kotlin returns typed\n" +
            "datasets, javascript() draws every page from them with Ipek's `ipek` view runtime, and handleAction runs the\n" +
            "buttons. The same data and script serve the Ipek app, the published site and viewers' own AI. Read\n" +
            "get_dashboard_style_guide (sections guide and view) before writing Dashboard.kt; preview_dashboard_render runs\n" +
            "the view and reports script errors, and activation refuses a page that fails."

    /**
     * trimMargin removes leading whitespace and the first "|" on each line, and it drops the blank
     * first and last lines around the raw string. Pipes later in a line are kept, so "TEXT |
     * NUMBER", "png|jpeg|gif|webp" and "true|false" reach the reader intact. A line holding only
     * "|" becomes an empty line, which ends a Markdown paragraph. Any edit must keep the "|"
     * prefix on every line, or that line keeps its indentation.
     */
    val guideText =
        """
        |# Data dashboards (SDK 1.5): data + view + actions
        |
        |A dashboard is one `Dashboard.kt` with a no-argument class extending `DashboardView`, declared with
        |`"model": "data"`. It has three parts:
        |
        |1. **Data.** `override fun data(ctx: DataContext): DashboardData` returns every table the dashboard shows, from one
        |   Project DB snapshot. It is the only code that reads the database. Use `ctx.queryNamed(label, sql, args...)`
        |   (up to 10,000 rows per query; a result cut at that cap fails instead of returning a prefix), `ctx.recentRuns`,
        |   `ctx.automations`, `ctx.operationalSnapshot`, `ctx.now`. At most 20 datasets and 100 queries. Return
        |   `DashboardData(datasets, dataAsOf = <newest data time>)`; an unknown `dataAsOf` blocks publishing.
        |2. **View.** `override fun javascript(): String` registers one render function per declared page:
        |   `ipek.dashboard({ pages: { overview: { data: ['leads'], render: function (v) { return v.h('main', ...); } } } })`.
        |   Filtering, sorting, search, paging and list → detail happen in the browser over complete datasets. An empty
        |   script draws every dataset as a searchable, sortable table, which is a good first step.
        |3. **Actions.** `handleAction(ctx, action)` is unchanged: it returns an `ActionResult.Plan` and the host brokers it.
        |   Draw action controls with `v.actionForm` / `v.actionButton`; they work in the Ipek app and show disabled
        |   ("Runs in the Ipek app") on the published site and in previews.
        |
        |## Datasets
        |
        |A dataset is `PublicationDataset(id, title, description, idColumn, columns, rows, route?)`:
        |- `id`: 1-64 lowercase letters, digits or dashes. `idColumn`: a TEXT or INTEGER column, non-null and unique.
        |- `columns`: typed `PublicationColumn(name, PublicationColumnType.TEXT | NUMBER | INTEGER | BOOLEAN | INSTANT | URL | IMAGE,
        |  description, unit?, thirdPartyText?)`. Names are lowercase snake_case and are the row keys. Ids above 2^53
        |  (X ids) are TEXT. Mark text written by outsiders `thirdPartyText = true`. Describe every column: viewers' AI reads
        |  the descriptions.
        |- `rows`: prefer a supplier, `rows = { ctx.queryNamed("LEADS", "SELECT ...").records() }` (alias SQL columns to the
        |  declared names) or computed maps. If a supplier throws, only that dataset is marked unavailable and pages that
        |  need it show a placeholder; the rest of the dashboard still works.
        |- `route`: optional, the page a row opens, e.g. `{ r -> DashboardRouteState("person", mapOf("id" to listOf(r["id"] as String))) }`.
        |  It is published as `_route` ("person?id=7") and the view can link to it with `v.link(row._route, label)`.
        |- Give filters a stable key column next to any display label (`stage_key` = "QUALIFIED" next to `stage` = "Ready to
        |  review") so URLs and code never depend on wording. Precompute expensive values in SQL or Kotlin.
        |- Every row has `_id` and `_route` besides its columns. Rows are frozen objects in the view.
        |- Limits: 10,000 rows and 64 columns per dataset, 8 MiB per dataset file, 16 MiB together.
        |
        |**Everything data() returns is published** when the dashboard is published, and every column is visible to signed-in
        |viewers and to their AI clients. Never put anything there that must stay on this computer.
        |
        |## The view
        |
        |Read section `view` of get_dashboard_style_guide for the exact `ipek` API (it is generated from the runtime). Rules:
        |- Build elements with `v.h(tag, props, children)` and `v.svg(...)`. Strings are always text: HTML-string APIs
        |  (`innerHTML`, `insertAdjacentHTML`, `document.write`, `DOMParser`) throw. `href`, `src` and inline `on*`
        |  attributes are refused: use `props.on = { click: fn }`, `v.link`, `v.externalLink`.
        |- Keep state in the URL: read `v.param(name, fallback)` / `v.params(name)`, change with `v.set({ name: value })`
        |  (replaces the history entry: filters, search, paging) or `v.go(page, params)` / `v.link(...)` (adds one, so Back
        |  returns). Refresh, Back and preview then reproduce the view. Never keep filter state in script variables.
        |- Use the runtime controls instead of hand-written ones: `v.chips`, `v.select`, `v.search` (debounced), `v.matches`
        |  (search), `v.sortHeader` + `v.sort`, `v.paginate(rows, { size, param }).pager()`. Format with `v.format.instant`,
        |  `date`, `relative`, `number`, `money`, `percent`, `duration`; they use the viewer's locale and time zone.
        |- Give repeated items a `key` (`v.h('article', { key: row._id }, ...)`): typed text in their form fields, keyboard
        |  focus and open `<details>` survive re-renders and data refreshes.
        |- A page lists the datasets it reads in `data: [...]`; reading another one is a script error. Pages render only when
        |  all their datasets are present.
        |- External links: `v.externalLink(url, label)` opens a link only if `url` is exactly a value of a URL column in a
        |  dataset the page loaded, an absolute https URL, on a host the declaration lists (`evidenceLinkHosts` in the app,
        |  `publication.externalLinkHosts` on the site). Build every link in data() as a URL column value (for example
        |  `"profile_url" to "https://x.com/" + handle`) and pass that value; a link assembled in the script does not open,
        |  and previews report it under `warnings`. Right-click on such a link offers Ipek's Open in browser / Copy link.
        |- Images: an IMAGE column carries the picture itself (a `ByteArray`, e.g. a BLOB a worker stored in the Project DB,
        |  or a `data:image/png|jpeg|gif|webp;base64,...` string), checked against its file signature, at most
        |  512 KiB each. Show one with `v.image(row.photo, alt, { class: 'avatar' })`;
        |  the default table shows a thumbnail. The frame never loads images from the network, so an https image URL cannot
        |  be shown: have a worker download the picture into the Project DB first. Images count toward the dataset size
        |  limits (8 MiB per dataset, 16 MiB in total), so store thumbnails (a 120 px JPEG is a few KB).
        |- Bounded work per render: no timers left running (use `v.onCleanup`), no polling. The frame has no network:
        |  `fetch`, `XMLHttpRequest`, `WebSocket`, `EventSource`, `sendBeacon`, `window.open` are rejected at build, and
        |  `link`, `iframe`, `object`, `meta` and `script` elements cannot be created. A script must not contain `<!--`
        |  (write `'<' + '!--'`): it would keep the page from starting.
        |  WebKit 619 (about Safari 17) syntax. One file, at most 256 KiB.
        |- `v.context.mode` is `app`, `site` or `preview`; `v.context.canAct` is true only in the app. Don't branch layout on
        |  it: the page must look the same everywhere.
        |
        |## Actions
        |
        |Action ids starting with `ipek-` are reserved for Ipek.
        |`v.actionForm(actionId, { fields: { author_id: r.author_id }, freshData: true }, children)` sends every named field
        |and the pressed button's `name`/`value` to `handleAction` as `action.parameters`. The trusted page asks Ipek for a
        |single-use token, only right after a real click or key press in the dashboard (an action started by script alone
        |is refused); the frame never holds a token. Ipek shows its own confirmation page for every plan that runs a
        |workflow, sends a request or writes the Project DB, then returns to the same page and filters with the success
        |message as a banner, so do not pass filters through hidden fields and do not set `redirect` unless the action
        |should open another page. `freshData: true` refuses the action when the Project DB changed since the page loaded.
        |Capabilities (`datastoreWrite`, `runsWorkflows`, `networkHosts`) are declared by you and granted by the user, per
        |computer, in the dashboard's Settings page; tell the user what to grant from `capabilityGrants`.
        |
        |## Lifecycle
        |
        |`list_dashboards` → `create_dashboard` (for a new one) → `get_dashboard_source` / `write_dashboard_source` /
        |`patch_dashboard_source` (hash-checked) → `set_dashboard_declaration` with `"model": "data"`, the pages (the first is
        |the entry page; `data`, `app` and ids starting with `_` are reserved) and capabilities → `build_dashboard_candidate`
        |(compiles, runs data() once and reports every dataset: rows, bytes, columns, unavailable ones with the reason; the
        |script is not run, `view: "unverified"`) → `preview_dashboard_data` (discoverable through search_ipek_tools /
        |call_ipek_tool: the catalog, typed columns and first rows of each dataset, without running the view) →
        |`preview_dashboard_render` for each page and the important filter states (it RUNS the view and returns the drawn
        |text and HTML, script errors with message and line, warnings, datasets read and query timings) →
        |`activate_dashboard_candidate` (runs every page in its default state and with the first linked row of each
        |dataset; any script error refuses activation and the last good dashboard stays active). Never edit
        |`.ipek/dashboard` or `.ipek/dashboards` with other tools.
        |
        |If data() fails later (a missing table, a timeout), the app shows the last data that loaded for this build and
        |settings, marked as cached, with a notice naming the failure. Fix the cause; don't rely on it.
        |
        |## Publishing
        |
        |Add `publication: { externalLinkHosts: [...], includeOperationalData: true|false }` to the declaration (no entry
        |page, static pages or dataset list: every page and every dataset is published). `prepare_dashboard_publication`
        |writes a bundle with the datasets and the view files only (no HTML) and runs every page against exactly those
        |datasets first. The published site is the same view in the viewer's browser, with actions disabled and a "Connect
        |your AI" button when the company has AI access on. Old detail links of a previous page-based version land on the
        |entry page.
        |
        |## Migrating a page dashboard
        |
        |Move every query of `render()` into datasets in `data()` (keep the SQL; return whole tables, not the current
        |filter's slice), delete `render()`, `publicationRoutes()` and `publicationData()`, write the page in `javascript()`
        |with the same classes and wording, move filter logic to the browser over key columns, keep `handleAction` but drop
        |filter round-trips through hidden fields and `redirect`, set `"model": "data"`, then build, preview several filter
        |states, compare counts with the old page, and activate.
        """.trimMargin()

    /**
     * A new StringBuilder is filled on each call, so the result always reflects the declarations
     * at the time of the call.
     */
    fun runtimeReference(): String = buildString {
        // The heading names contract 2 as literal text; nothing in this method checks that number
        // against the runtime.
        appendLine("# The `ipek` view runtime (contract 2)")
        appendLine()
        // The two literals are joined with "+" so the paragraph stays on one Markdown line.
        appendLine(
            "Your `javascript()` runs after this runtime, inside an opaque sandboxed frame with no network. " +
                "`v` is the object a page's render function receives; it is rebuilt for every render.",
        )
        // Blank lines here and below separate Markdown blocks, so the heading, paragraphs, bullet
        // list and code fence do not run together.
        appendLine()
        // Each declaration is split at its first " — " (space, em dash, space). For example,
        // "param(name, fallback) — reads a URL parameter" becomes "- `param(name, fallback)`:
        // reads a URL parameter".
        DashboardPage.apiDeclarations.forEach { declaration ->
            val name = declaration.substringBefore(" — ")
            // The empty-string default matters here: without a separator, substringBefore returns
            // the whole declaration and this returns "". If the summary contains a second " — ",
            // that text stays in the summary, because the split uses only the first one.
            val summary = declaration.substringAfter(" — ", "")
            // An empty summary gives just "- `name`", with no trailing colon. The conditional is
            // in parentheses because of operator precedence, so the whole if-expression is added
            // to the bullet.
            appendLine("- `$name`" + if (summary.isEmpty()) "" else ": $summary")
        }
        appendLine()
        // The class names are literal text; they are not read from the stylesheet, so adding or
        // renaming a class there requires updating this list.
        appendLine(
            "Classes from Ipek's stylesheet (section `css`) work as in any dashboard: `page`, `head`, `title`, " +
                "`subtitle`, `eyebrow`, `panel`, `stat`, `row`, `stack`, `grid`, `table`, `tablewrap`, `pill`, `chip`, " +
                "`action`, `pager`, `filters`, `field`, `banner`, `alert`, `empty`, `missing`, `dim`, `num`. Scope your " +
                "own classes under a root class in `stylesheet()`.",
        )
        appendLine()
        // The example follows the class list, so it appears last in the reference.
        appendLine("Example:")
        // A fenced block tagged js keeps the script's indentation and lets Markdown viewers
        // highlight it as JavaScript.
        appendLine("```js")
        // appendLine puts the closing fence on its own line, because the example string does not
        // end with a newline.
        appendLine(exampleScript)
        // append rather than appendLine, so the reference ends exactly at the closing fence with
        // no trailing newline.
        append("```")
    }

    /**
     * The raw string is used as written, with no trimIndent or trimMargin, so its first line
     * starts right after the opening quotes and the nested lines keep their two-space steps. It
     * contains no "$", so no Kotlin templating applies; adding one would need "${'$'}". The script
     * reads the leads dataset on both pages, filters by stage_key, searches name and task, sorts
     * with the fallback '-fit', and pages 30 rows at a time. It keys each article by _id and links
     * to the person page by author_id, matching the guide's advice on keys and URL state.
     */
    private val exampleScript: String = """ipek.dashboard({ pages: {
  overview: { data: ['leads'], render: function (v) {
    var stage = v.param('stage', 'ready');
    var rows = v.rows('leads').filter(function (r) { return stage === 'all' || r.stage_key === stage; });
    rows = v.sort(v.matches(rows, v.param('q', ''), ['name', 'task']), { fallback: '-fit' });
    var list = v.paginate(rows, { size: 30 });
    return v.h('main', { class: 'page' }, [
      v.h('h1', { class: 'title' }, 'Leads'),
      v.chips('stage', [['all', 'All'], ['ready', 'Ready to review']], 'ready'),
      v.search('q', { placeholder: 'Search people' }),
      v.h('p', { class: 'dim' }, 'Showing ' + list.rows.length + ' of ' + rows.length),
      list.rows.map(function (r) {
        return v.h('article', { class: 'panel', key: r._id }, [
          v.link({ page: 'person', params: { id: r.author_id } }, r.name),
          v.h('p', null, r.task),
          v.actionForm('lead-status', { fields: { author_id: r.author_id }, freshData: true }, [
            v.h('textarea', { name: 'note', maxlength: 1000 }, r.your_note || ''),
            v.h('button', { class: 'action', type: 'submit', name: 'outcome', value: 'contacted' }, 'Mark contacted')
          ])
        ]);
      }),
      list.pager()
    ]);
  } },
  person: { data: ['leads'], render: function (v) {
    var r = v.index('leads', 'author_id')[v.param('id')];
    if (!r) return v.h('p', { class: 'empty' }, 'Choose a person.');
    return v.h('main', { class: 'page' }, [v.link({ page: 'overview' }, 'Back'), v.h('h1', { class: 'title' }, r[0].name)]);
  } }
} });"""
}
