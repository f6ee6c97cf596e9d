/*
 * Checks a publication bundle directory against its manifest and returns human-readable error
 * messages, where an empty list means every check passed. Schema 4 bundles take the data-dashboard
 * path: manifest-shape checks, file checks through validateBundleFiles, and, only when those
 * report nothing, content checks on robots.txt, stylesheets and scripts, then DataLayerValidator.
 * Schema 2 and 3 bundles take the page path: a directory walk, per-file path, type, hash and
 * secret checks, size limits, then a Jsoup check of every declared HTML page in validatePage. For
 * interactive pages, validatePage calls validateInteractivePage, which in turn runs validatePage
 * on the embedded payload. No state is shared between calls, and each path builds and
 * de-duplicates its own error list.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.PublicationRules
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.jsoup.Jsoup
import org.jsoup.nodes.Element
import java.io.File
import java.net.URI
import java.nio.file.Files
import java.nio.file.LinkOption

/** Validates a publication bundle's files and pages. */
object PublicationValidator {
    /**
     * Extensions accepted for non-JSON files on the page path. The extension is whatever follows
     * the last dot, so "app.min.js" passes, while "README" yields "" and is rejected. JSON is
     * ruled on separately.
     */
    private val allowedExtensions = setOf("html", "css", "js", "ttf", "txt")
    /**
     * Attribute names whose values go through validateLink; names are lowercased before the
     * lookup, and srcset values are split into their candidate URLs first.
     */
    private val urlAttributes = setOf(
        "src",
        "href",
        "action",
        "formaction",
        "poster",
        "cite",
        "background",
        "ping",
        "srcset",
    )
    /**
     * matches() needs the whole string to fit, so a page id is 1 to 80 ASCII letters, digits,
     * underscores or hyphens.
     */
    private val pageIdPattern = Regex("[A-Za-z0-9_-]{1,80}")
    /**
     * For example "app/base.0123456789abcdef.css" matches. The pattern alone also accepts
     * "app/base.0123456789abcdef.js", which is why validateDataBundle also checks the extension
     * each slot expects.
     */
    private val viewFilePattern =
        Regex("app/(base|authored|runtime|view)\\.[a-f0-9]{16}\\.(css|js)")
    /**
     * Lowercase names only: "data/index.json" and "data/q1-sales.json" match, "data/Index.json"
     * and "data/-x.json" do not; the name part is 1 to 64 characters.
     */
    private val dataFilePattern = Regex("data/[a-z0-9][a-z0-9-]{0,63}\\.json")

    /** @param secretProbes literal secret strings that must not appear in any file. */
    fun validateBundle(
        directory: File,
        manifest: DashboardPublicationManifest,
        secretProbes: Collection<String>,
        runtimePath: String,
    ): List<String> {
        // Schema 4 returns the data-dashboard result directly, and runtimePath plays no part
        // there.
        if (manifest.schemaVersion == 4) {
            return validateDataBundle(directory, manifest, secretProbes)
        }
        val errors = mutableListOf<String>()
        // associateBy keeps the last entry for a repeated path, so a duplicate makes the map
        // smaller than the list; that size gap is what the duplicate check below detects.
        val declared = manifest.files.associateBy { it.path }
        val interactive = manifest.schemaVersion == 3
        // Only schemas 2 and 3 reach this path legitimately; an unsupported version is recorded
        // but checking carries on, so later errors still accumulate.
        if (
            manifest.schemaVersion != 2 &&
                !interactive
        ) {
            errors += "The manifest has an unsupported schema version."
        }
        if (manifest.files.size != declared.size) {
            errors += "The manifest lists a file more than once."
        }
        if (manifest.entryPath !in declared) {
            errors += "The manifest entry page is not part of the bundle."
        }
        if (runtimePath !in declared) {
            errors += "The trusted runtime is not part of the bundle."
        }

        val actualFiles = mutableSetOf<String>()
        val root = directory.toPath()
        // A missing root returns at once with a single message, dropping any manifest errors
        // already collected.
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
            return listOf("The site directory is missing.")
        }
        // Files.walk does not follow links by default, so a link is reported instead of entered;
        // relative paths are joined with "/" so they compare with manifest paths whatever the
        // platform separator.
        Files.walk(root).use { stream ->
            stream.forEach { path ->
                if (Files.isSymbolicLink(path)) {
                    errors += "The bundle contains a symbolic link."
                } else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                    actualFiles += root.relativize(path).joinToString("/")
                }
            }
        }
        (actualFiles - declared.keys).sorted().forEach {
            // Both difference sets are sorted so the messages come out in a stable order.
            errors += "Undeclared file in bundle: $it"
        }
        (declared.keys - actualFiles).sorted().forEach {
            errors += "Declared file missing from bundle: $it"
        }

        // Flag paths that differ only by letter case.
        val seenLowercase = mutableSetOf<String>()
        // Every declared entry gets the path and type checks even when its file is absent; the
        // content checks further down need the file to exist.
        for (entry in declared.values) {
            val path = entry.path
            // For example "../x.html", "a//b.css", "./a.js", "/a.html" and "a\\b.js" are all
            // unsafe: a leading slash, an empty, "." or ".." segment, or a backslash.
            val unsafe = path.startsWith("/") ||
                path.split('/').any { it.isEmpty() || it == "." || it == ".." } ||
                path.contains('\\')
            if (unsafe) errors += "Unsafe bundle path: $path"
            // set.add returns false when the lowercase form was already seen, so with "Index.html"
            // and "index.html" the second one met is reported; exact duplicates cannot reach here
            // because declared is a map.
            if (!seenLowercase.add(path.lowercase())) {
                errors += "Case-colliding bundle paths: $path"
            }
            val extension = path.substringAfterLast('.', "")
            // JSON is allowed only in schema 3 bundles and only at a path matching
            // dataFilePattern.
            val allowedExtension = if (extension == "json") {
                interactive && dataFilePattern.matches(path)
            } else {
                extension in allowedExtensions
            }
            if (!allowedExtension) {
                errors += "Disallowed file type: $path"
            }

            val file = File(directory, path)
            if (file.isFile) {
                val bytes = file.readBytes()
                // Both the declared byte count and the digest from DashboardStore.digestOf must
                // match the bytes on disk.
                if (bytes.size.toLong() != entry.bytes || entry.sha256 != DashboardStore.digestOf(bytes)) {
                    errors += "Bundle file does not match its manifest hash: $path"
                }
                // Only HTML pages have a per-file cap; the whole bundle is capped below.
                if (bytes.size > 4194304L && path.endsWith(".html")) {
                    errors += "Page exceeds the per-page size limit: $path"
                }
                // Reject files that contain any configured secret verbatim.
                for (probe in secretProbes.filter { it.isNotEmpty() }) {
                    // Each non-empty probe is searched as UTF-8 bytes; a probe found in several
                    // files gives one message per file.
                    if (containsBytes(bytes, probe.toByteArray(Charsets.UTF_8))) {
                        errors += "A configured secret appears in $path"
                    }
                }
            }
        }
        // The total uses the declared sizes; a declared size that differs from the file on disk is
        // already reported by the hash check.
        val totalBytes = declared.values.sumOf { it.bytes }
        if (totalBytes > 67108864L) {
            errors += "The bundle exceeds the total size limit."
        }
        // Schema 3 bundles also pass through DataLayerValidator with the same declared map.
        if (interactive) {
            errors += DataLayerValidator.validateBundle(directory, manifest, declared)
        }

        // Only declared .html paths are parsed, in sorted order; a declared page missing from disk
        // is skipped here because it was already reported.
        val pageRoutes = declared.keys.filter { it.endsWith(".html") }.sorted()
        for (page in pageRoutes) {
            val html = File(directory, page).takeIf(File::isFile)?.readText(Charsets.UTF_8) ?: continue
            errors += validatePage(page, html, declared.keys, manifest, runtimePath)
        }
        // distinct collapses repeats such as one message per symbolic link, while messages that
        // name a path stay separate.
        return errors.distinct()
    }

    private fun validateDataBundle(
        directory: File,
        manifest: DashboardPublicationManifest,
        secretProbes: Collection<String>,
    ): List<String> {
        val errors = mutableListOf<String>()
        // Same keep-last mapping as in validateBundle, so the size comparison below catches
        // duplicates.
        val declared = manifest.files.associateBy(DashboardPublicationFile::path)
        if (manifest.files.size != declared.size) {
            errors += "The manifest lists a file more than once."
        }
        if (manifest.model != "data") {
            errors += "A schema 4 bundle must be a data dashboard."
        }
        if (manifest.runtimeContract != 2) {
            errors += "The bundle names an unsupported view runtime contract."
        }
        // The list fails when it is empty, has more than 100 ids, repeats an id, or has an id that
        // breaks pageIdPattern, is reserved, or starts with "_"; for example ["home", "_draft"]
        // fails on the second id.
        val pages = manifest.pages
        if (
            pages.isEmpty() ||
            pages.size > 100 ||
            pages.distinct().size != pages.size ||
            pages.any {
                !pageIdPattern.matches(it) ||
                    it in PublicationRules.RESERVED_DATA_PAGE_IDS ||
                    it.startsWith("_")
            }
        ) {
            errors += "The bundle's page list is invalid."
        }
        // The entry path is compared with the first page id itself, not with a file path.
        if (manifest.entryPath != pages.firstOrNull()) {
            errors += "The entry page must be the first declared page."
        }
        if (manifest.routeCount != pages.size) {
            errors += "The page count does not match the declared pages."
        }
        val appFiles = manifest.appFiles
        if (appFiles == null) {
            errors += "The bundle does not name its view files."
        } else {
            // base and runtime are always listed, while authored and view are listed only when
            // set; each is paired with the extension its slot needs and must also be declared in
            // the manifest.
            listOfNotNull(
                appFiles.base to "css",
                appFiles.runtime to "js",
                appFiles.authored?.let { it to "css" },
                appFiles.view?.let { it to "js" },
            ).forEach { (path, extension) ->
                if (!viewFilePattern.matches(path) || !path.endsWith(".$extension") || path !in declared) {
                    errors += "View file is missing or misnamed: $path"
                }
            }
        }
        // Files outside the named view files and robots.txt must be data files; setOfNotNull drops
        // the view slots when appFiles is null.
        val allowed = setOfNotNull(
            appFiles?.base,
            appFiles?.authored,
            appFiles?.runtime,
            appFiles?.view,
            "robots.txt",
        )
        declared.keys.forEach { path ->
            if (path !in allowed && !dataFilePattern.matches(path)) {
                errors += "Disallowed file in a data dashboard bundle: $path"
            }
        }
        if ("data/index.json" !in declared) {
            errors += "A data dashboard bundle must contain data/index.json."
        }
        // Returning on any error here means the reads below only happen when every declared file
        // exists and matches its hash, so text() never meets a missing or mismatched file.
        errors += validateBundleFiles(directory, declared, secretProbes)
        if (errors.isNotEmpty()) return errors.distinct()

        fun text(path: String) = File(directory, path).readText(Charsets.UTF_8)
        // The robots text must equal this exact string, trailing newline included.
        if ("robots.txt" !in declared || text("robots.txt") != "User-agent: *\nDisallow: /\n") {
            errors += "The robots policy is not the expected private-dashboard policy."
        }
        // @import is looked for after CSS unescaping, so escaped spellings are caught too. The
        // base stylesheet may hold exactly as many resource references as embedded fonts, and the
        // authored one none: a base with 2 embedded fonts and 3 references fails.
        listOfNotNull(appFiles?.base, appFiles?.authored).forEach { stylesheet ->
            val css = text(stylesheet)
            if (DashboardSourceChecker.unescapeCss(css).contains("@import", ignoreCase = true)) {
                errors += "A stylesheet imports another stylesheet: $stylesheet"
            }
            if (css.contains("</style", ignoreCase = true)) {
                errors += "A stylesheet contains a style closing tag: $stylesheet"
            }
            val allowedReferences = if (stylesheet == appFiles?.base) {
                DashboardSourceChecker.countEmbeddedFonts(css)
            } else {
                0
            }
            if (DashboardSourceChecker.countResourceReferences(css) != allowedReferences) {
                errors += "A stylesheet references a resource: $stylesheet"
            }
        }
        // Both scripts are scanned as raw text for closing tags, comment openers and the
        // capability patterns.
        listOfNotNull(appFiles?.runtime, appFiles?.view).forEach { script ->
            val source = text(script)
            if (source.contains("</script", ignoreCase = true)) {
                errors += "A script contains a script closing tag: $script"
            }
            if (source.contains("<!--")) errors += "A script contains an HTML comment opener: $script"
            if (scriptCapabilityPatterns.any { it.containsMatchIn(source) }) {
                errors += "A script uses a network or popup capability: $script"
            }
        }
        // Reached only when the file-level checks found nothing.
        errors += DataLayerValidator.validateBundle(directory, manifest, declared)
        return errors.distinct()
    }

    /**
     * Runs the same walk, path, hash, secret and total-size checks as the page path, without the
     * extension and per-page limits; the caller de-duplicates the list.
     */
    private fun validateBundleFiles(
        directory: File,
        declared: Map<String, DashboardPublicationFile>,
        secretProbes: Collection<String>,
    ): List<String> {
        val errors = mutableListOf<String>()
        val root = directory.toPath()
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) return listOf("The site directory is missing.")
        val actualFiles = mutableSetOf<String>()
        Files.walk(root).use { stream ->
            stream.forEach { path ->
                if (Files.isSymbolicLink(path)) errors += "The bundle contains a symbolic link."
                else if (Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) actualFiles += root.relativize(path).joinToString("/")
            }
        }
        (actualFiles - declared.keys).sorted().forEach { errors += "Undeclared file in bundle: $it" }
        (declared.keys - actualFiles).sorted().forEach { errors += "Declared file missing from bundle: $it" }
        val lowercase = mutableSetOf<String>()
        for (entry in declared.values) {
            val path = entry.path
            val unsafe = path.startsWith("/") ||
                path.split('/').any { it.isEmpty() || it == "." || it == ".." } ||
                path.contains('\\')
            if (unsafe) errors += "Unsafe bundle path: $path"
            if (!lowercase.add(path.lowercase())) errors += "Case-colliding bundle paths: $path"
            val file = File(directory, path)
            // Missing files were reported by the walk comparison, so content checks are skipped
            // for them.
            if (!file.isFile) continue
            val bytes = file.readBytes()
            if (bytes.size.toLong() != entry.bytes || entry.sha256 != DashboardStore.digestOf(bytes)) {
                errors += "Bundle file does not match its manifest hash: $path"
            }
            for (probe in secretProbes.filter { it.isNotEmpty() }) {
                if (containsBytes(bytes, probe.toByteArray(Charsets.UTF_8))) {
                    errors += "A configured secret appears in $path"
                }
            }
        }
        if (declared.values.sumOf { it.bytes } > 67108864L) {
            errors += "The bundle exceeds the total size limit."
        }
        return errors
    }

    /**
     * Each pattern needs a word boundary before the name, so "self.fetch(" and "window . open("
     * match while "prefetch(" does not.
     */
    private val scriptCapabilityPatterns = listOf(
        Regex("\\bfetch\\s*\\("),
        Regex("\\bXMLHttpRequest\\b"),
        Regex("\\bWebSocket\\s*\\("),
        Regex("\\bEventSource\\s*\\("),
        Regex("\\bsendBeacon\\s*\\("),
        Regex("\\bimportScripts\\s*\\("),
        Regex("\\bserviceWorker\\b"),
        Regex("\\bwindow\\s*\\.\\s*open\\s*\\("),
    )

    /**
     * Whether a page counts as interactive depends on interactiveScriptHash, not on the schema.
     * directory is the page's folder, for example "reports" for "reports/q1.html" and "" for
     * "index.html", and relative references are resolved against it.
     */
    private fun validatePage(
        page: String,
        html: String,
        routes: Set<String>,
        manifest: DashboardPublicationManifest,
        runtimePath: String,
    ): List<String> {
        val errors = mutableListOf<String>()
        val document = Jsoup.parse(html)
        val interactive = manifest.interactiveScriptHash != null
        val directory = page.substringBeforeLast('/', "")

        if (document.selectFirst("meta[name=ipek-publication]")?.attr("content") != manifest.marker) {
            errors += "$page is missing the publication marker."
        }
        // Both words are substring checks, so "noindex,nofollow" and "noindex, nofollow" pass, and
        // a missing tag yields "" and fails.
        val robots = document.selectFirst("meta[name=robots]")?.attr("content").orEmpty()
        if (!robots.contains("noindex") || !robots.contains("nofollow")) {
            errors += "$page is missing the noindex directive."
        }
        // The policy must equal the manifest's string exactly; a missing tag compares as null.
        val csp = document.selectFirst("meta[http-equiv=Content-Security-Policy]")
        if (csp?.attr("content") != manifest.contentSecurityPolicy) {
            errors += "$page carries an unexpected content security policy."
        }
        if (document.selectFirst("meta[http-equiv=refresh]") != null) {
            errors += "$page contains a refresh redirect."
        }

        // On interactive pages the inline JSON payload is skipped. Any other script must be empty
        // and have a src resolving to runtimePath: from "reports/q1.html", src "../app/runtime.js"
        // becomes "app/runtime.js".
        for (script in document.select("script")) {
            if (
                interactive &&
                script.id() == "ipek-view-payload" &&
                script.attr("type") == "application/json" &&
                !script.hasAttr("src")
            ) continue
            val source = script.attr("src")
            if (script.hasText().not() && script.data().isBlank() &&
                normalizeRelativePath(directory, source) == runtimePath
            ) continue
            errors += "$page contains a script other than the trusted runtime."
        }
        // Interactive pages may carry style and iframe here because validateInteractivePage checks
        // those elements exactly.
        val activeContent = document.select(
            if (interactive) {
                "frame, object, embed, base, foreignobject"
            } else {
                "style, iframe, frame, object, embed, base, foreignobject"
            },
        )
        if (activeContent.isNotEmpty()) {
            errors += "$page contains embedded or active content."
        }
        if (interactive) errors += validateInteractivePage(page, document, routes, manifest, runtimePath)
        // Only forms with no action whose method is GET in any case pass; a form with no method
        // attribute reads as "" and is reported.
        for (form in document.select("form")) {
            if (!form.hasAttr("action") && form.attr("method").equals("get", ignoreCase = true)) {
                continue
            }
            errors += "$page contains a form that is not a same-page GET form."
        }
        if (document.select("input[name^=_ipek_]").isNotEmpty()) {
            errors += "$page carries an action token."
        }
        if (document.select("[download]").isNotEmpty()) {
            errors += "$page offers a download."
        }

        // Every attribute of every element is checked. Any name starting with "on" is an event
        // handler, and srcset "a.png 1x, b.png 2x" yields the references "a.png" and "b.png".
        for (element in document.allElements) {
            for (attribute in element.attributes()) {
                val name = attribute.key.lowercase()
                if (name.startsWith("on")) {
                    errors += "$page contains an event-handler attribute."
                }
                if (name !in urlAttributes) continue
                val references = if (name == "srcset") {
                    attribute.value.split(',').map { it.trim().substringBefore(' ') }
                } else {
                    listOf(attribute.value)
                }
                // Blank references are skipped, so href="" adds no error.
                for (reference in references.filter { it.isNotBlank() }) {
                    errors += validateLink(
                        page = page,
                        element = element,
                        attribute = name,
                        value = reference,
                        routes = routes,
                        manifest = manifest,
                        resolve = { normalizeRelativePath(directory, it) },
                    )
                }
            }
        }
        errors += validateCollections(page, document)
        return errors
    }

    /**
     * Each collection root is checked on its own. Items are all descendants marked data-ipek-item,
     * and their count must equal data-ipek-total. Every item id must be present and unique. Item
     * filter and sort attributes and variant holders must name declared keys.
     */
    private fun validateCollections(page: String, document: org.jsoup.nodes.Document): List<String> {
        val errors = mutableListOf<String>()
        for (root in document.select("[data-ipek-collection]")) {
            val name = root.attr("data-ipek-collection")
            val items = root.select("[data-ipek-item]")
            val totalSource = root.attr("data-ipek-total").toIntOrNull()
            if (totalSource == null || items.size != totalSource) {
                errors += "$page collection '$name' rendered ${items.size} items but its index expects $totalSource; mark every item with the SDK helper."
            }
            val ids = items.map { it.attr("data-ipek-id") }
            if (ids.any(String::isBlank) || ids.toSet().size != ids.size) {
                errors += "$page collection '$name' has missing or duplicate item ids."
            }
            val filterKeys = root.attr("data-ipek-filters").split(',').filter(String::isNotEmpty).toSet()
            // Sort declarations keep the part before ":", so "price:asc,name" gives {price, name};
            // an item attribute data-ipek-sort-price-low then passes through the "price-" prefix
            // rule.
            val sortKeys = root.attr("data-ipek-sorts").split(',')
                .filter(String::isNotEmpty)
                .map { it.substringBefore(':') }
                .toSet()
            // "v1=a,v2=b" gives {v1, v2}, so a holder value "v1:red" passes and "v3:red" is
            // reported.
            val variantVersions = root.attr("data-ipek-variants").split(',')
                .filter(String::isNotEmpty)
                .map { it.substringBefore('=') }
                .toSet()
            for (item in items) {
                for (attribute in item.attributes()) {
                    val key = attribute.key
                    if (key.startsWith("data-ipek-filter-") &&
                        key.removePrefix("data-ipek-filter-") !in filterKeys
                    ) {
                        errors += "$page collection '$name' item carries an undeclared filter key."
                    } else if (key.startsWith("data-ipek-sort-")) {
                        val sort = key.removePrefix("data-ipek-sort-")
                        if (sort !in sortKeys && sortKeys.none { sort.startsWith("$it-") }) {
                            errors += "$page collection '$name' item carries an undeclared sort key."
                        }
                    }
                }
            }
            for (holder in root.select("[data-ipek-variant-value]")) {
                val pair = holder.attr("data-ipek-variant-value")
                if (pair.substringBefore(':') !in variantVersions) {
                    errors += "$page collection '$name' renders a value for an undeclared variant."
                }
            }
        }
        return errors
    }

    /**
     * Each structural rule is a require, error or JSON access that throws on failure, and the
     * catch turns any failure into one generic message. It demands exactly one iframe with this
     * id, sandbox exactly "allow-scripts" and no src or srcdoc, two scripts of which one has a
     * src, and one style equal to the base CSS.
     */
    private fun validateInteractivePage(
        page: String,
        document: org.jsoup.nodes.Document,
        routes: Set<String>,
        manifest: DashboardPublicationManifest,
        runtimePath: String,
    ): List<String> = try {
        val errors = mutableListOf<String>()
        val frames = document.select("iframe")
        require(
            frames.size == 1 &&
                frames.single().id() == "ipek-authored-view" &&
                frames.single().attr("sandbox") == "allow-scripts" &&
                !frames.single().hasAttr("src") &&
                !frames.single().hasAttr("srcdoc"),
        )
        require(
            document.select("script").size == 2 &&
                document.select("script[src]").size == 1,
        )
        val styles = document.select("style")
        // The single style element must equal the base stylesheet exactly.
        require(styles.size == 1 && styles.single().data() == InteractiveHtmlRenderer.baseCss)
        val payloadElements = document.select("script#ipek-view-payload")
        require(payloadElements.size == 1)
        // The payload must be a JSON object with exactly the keys html and targets; jsonObject
        // throws on any other JSON shape.
        val payload = Json.parseToJsonElement(payloadElements.single().data()).jsonObject
        require(payload.keys == setOf("html", "targets"))
        val implicitTargets = payload.getValue("targets").jsonArray
        require(implicitTargets.size <= 5000)
        val navigationRoutes = routes.filter { it.endsWith(".html") }.toSet()
        // Each target must have exactly the keys kind and url, its kind must be "view" or
        // "external", and classifyNavigation must return that same kind for its url.
        val classifier = PublishedNavigationValidator(
            page,
            navigationRoutes,
            manifest.externalLinkHosts.toSet(),
        )
        for (target in implicitTargets) {
            val value = target.jsonObject
            val kind = value.getValue("kind").jsonPrimitive.content
            if (kind != "view" && kind != "external") {
                error("No actions or server-query submissions in a published runtime")
            }
            require(value.keys == setOf("kind", "url"))
            require(
                classifier.classifyNavigation(value.getValue("url").jsonPrimitive.content) == kind,
            )
        }
        // The html string is parsed as its own document and must not contain the listed elements
        // or attributes, nor more than 30000 elements.
        val bodyDocument = Jsoup.parse(payload.getValue("html").jsonPrimitive.content)
        require(
            bodyDocument.select(
                "script,style,iframe,frame,object,embed,link,base,form,meta[http-equiv],[name^=_ipek_],[data-ipek-host-search]",
            ).isEmpty(),
        )
        require(bodyDocument.allElements.size <= 30000)
        // Each owner's attribute must parse as an index into targets: with 3 targets, "2" passes
        // while "3" and "x" fail.
        for (owner in bodyDocument.select("[data-ipek-host-target],[data-ipek-host-search]")) {
            val index = if (owner.hasAttr("data-ipek-host-target")) {
                "data-ipek-host-target"
            } else {
                "data-ipek-host-search"
            }
            val target = owner.attr(index).toIntOrNull()
            require(target != null && target in implicitTargets.indices)
        }
        // The marker, robots and policy tags are added so the nested validatePage check can test
        // the payload; its policy check passes only when the manifest's policy equals this fixed
        // string.
        bodyDocument.head().appendElement("meta")
            .attr("name", "ipek-publication")
            .attr("content", manifest.marker)
        bodyDocument.head().appendElement("meta")
            .attr("name", "robots")
            .attr("content", "noindex,nofollow")
        bodyDocument.head().appendElement("meta")
            .attr("http-equiv", "Content-Security-Policy")
            .attr(
                "content",
                "default-src 'none'; script-src 'self'; style-src 'self'; font-src 'self'; img-src 'self'; connect-src 'none'; form-action 'self'; object-src 'none'; frame-src 'none'; base-uri 'none'",
            )
        // The copy clears interactiveScriptHash, so the nested check treats the payload as a plain
        // page where style and iframe are forbidden; its messages are returned as ordinary errors.
        errors += validatePage(
            page,
            bodyDocument.outerHtml(),
            routes,
            manifest.copy(interactiveScriptHash = null),
            runtimePath,
        )
        errors
    } catch (_: Throwable) {
        listOf("$page contains an invalid interactive host or payload.")
    }

    /** Returns true when `needle` occurs as a contiguous run of bytes in `haystack`. */
    private fun containsBytes(haystack: ByteArray, needle: ByteArray): Boolean {
        // An empty needle or one longer than the haystack never matches. Otherwise every start
        // offset is tried: "cd" in "abcd" tries offsets 0 to 2 and matches at 2.
        if (needle.isEmpty() || needle.size > haystack.size) return false
        outer@ for (start in 0..haystack.size - needle.size) {
            for (i in needle.indices) {
                if (haystack[start + i] != needle[i]) continue@outer
            }
            return true
        }
        return false
    }

    /** Normalizes a relative reference (joined against `directory`); returns the bundle path or null when it escapes the root. */
    private fun normalizeRelativePath(directory: String, relative: String): String? {
        // Segments start from the page's folder, and the query and fragment are stripped. "" and
        // "." segments are ignored, and ".." pops one segment or returns null at the root: from
        // "reports", "../app/x.js?v=1" gives "app/x.js" and "../../x" gives null.
        val segments = ArrayDeque<String>().apply {
            if (directory.isNotEmpty()) directory.split('/').forEach(::addLast)
        }
        val path = relative.substringBefore('?').substringBefore('#')
        for (part in path.split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> if (segments.isEmpty()) return null else segments.removeLast()
                else -> segments.addLast(part)
            }
        }
        return segments.joinToString("/")
    }

    private fun validateLink(
        page: String,
        element: Element,
        attribute: String,
        value: String,
        routes: Set<String>,
        manifest: DashboardPublicationManifest,
        resolve: (String) -> String?,
    ): List<String> {
        // A reference that URI cannot parse is reported before anything else is checked.
        val trimmed = value.trim()
        val uri = runCatching { URI(trimmed) }.getOrNull()
            ?: return listOf("$page contains an unparseable URL.")
        // Absolute and protocol-relative URLs are allowed only as an a href with scheme https, no
        // user info and a declared host. "//host/x" has no scheme, so it is reported as non-HTTPS.
        if (uri.isAbsolute || trimmed.startsWith("//")) {
            if (element.normalName() != "a" || attribute != "href") {
                return listOf("$page references a remote resource.")
            }
            if (!uri.scheme.equals("https", ignoreCase = true) || uri.userInfo != null) {
                return listOf("$page links to a non-HTTPS URL.")
            }
            val host = uri.host?.lowercase()?.trimEnd('.')
            if (host == null || host !in manifest.externalLinkHosts) {
                return listOf("$page links to an undeclared external host.")
            }
            // rel is split on single spaces and must contain both noopener and noreferrer.
            val relation = element.attr("rel").lowercase().split(' ').toSet()
            return if ("noopener" in relation && "noreferrer" in relation) emptyList()
            else listOf("$page has an external link without noopener/noreferrer.")
        }
        // Root-relative paths are rejected and fragment-only jumps pass; anything else must
        // resolve inside the bundle to a declared path, which can be any bundle file, not just a
        // page.
        if (trimmed.startsWith("/")) return listOf("$page uses an absolute site path.")
        if (trimmed.startsWith("#")) return emptyList() // same-page jump
        val target = resolve(trimmed) ?: return listOf("$page links outside the bundle.")
        return if (target in routes) emptyList()
        else listOf("$page links to a file that is not in the bundle.")
    }
}
