package com.quameren.desktop.mcp

/**
 * Declaration-level index over a bundled Kotlin source reference, so an agent can pull exactly the
 * slice it needs — one class, one function — instead of the whole file.
 *
 * The source holds repeated banner-delimited entries
 * (`// ═══` / `// <relative path>` / `// ═══` / file body…). We split those back into files, then
 * extract declaration blocks with a regex over library-style source — a heuristic, not a compiler:
 * the consumer is a reading agent, and brief/doc comments matter more than AST fidelity.
 */
class KotlinSourceReference(source: String) {

    data class Declaration(
        val file: String,            // repo-relative path
        val name: String,            // simple name
        val qualifiedName: String,   // `Outer.Inner` for members, else `name`
        val kind: String,            // class | interface | object | data class | fun | val | typealias | entry …
        val signature: String,       // declaration line(s) up to the body/`=`
        val text: String,            // source text with leading KDoc, or a member outline for containers
        val isContainer: Boolean,    // top-level class/interface/object — carries a member outline
    )

    // A banner line only starts a file when a second banner follows two lines later.
    private val files: List<SourceFile> = splitFiles(source)

    /** All indexed declarations in file order. */
    val declarations: List<Declaration> = files.flatMap { it.declarationsIn() }

    /** Compact index: one line per file, listing its top-level declarations. */
    fun index(): String = buildString {
        // groupBy keeps the order in which files first appear.
        val byFile = declarations.groupBy { it.file }
        for ((file, decls) in byFile) {
            // Members have a dotted qualified name that differs from their simple name, so only
            // top-level declarations are listed.
            val top = decls.filterNot { it.qualifiedName.contains('.') && it.name != it.qualifiedName }
            if (top.isEmpty()) continue
            append(file).append(": ")
                .append(top.joinToString(", ") { "${it.kind} ${it.name}" })
                .append('\n')
        }
    }.trimEnd()

    /**
     * Declarations whose name or qualified name equals [query] (a leading `@` is ignored), with
     * qualified-name matches first. If nothing matches exactly, a case-insensitive fallback is used,
     * so callers must render what they return rather than assuming an echo of the query.
     */
    fun lookup(query: String): List<Declaration> {
        val key = query.trim().removePrefix("@")
        if (key.isEmpty()) return emptyList()
        val exactHits = declarations.filter { it.qualifiedName == key || it.name == key }
        // sortedBy is stable, so file order is kept within each group.
        if (exactHits.isNotEmpty()) return exactHits.sortedBy { if (it.qualifiedName == key) 0 else 1 }
        // The case-insensitive fallback may return several declarations with different spellings.
        return declarations.filter { it.qualifiedName.equals(key, true) || it.name.equals(key, true) }
    }

    /** Renders declaration blocks, bounding the total size so one query can't flood the context. */
    fun render(items: List<Declaration>, maxChars: Int): String {
        val sb = StringBuilder()
        for ((i, d) in items.withIndex()) {
            if (i > 0) sb.append('\n').append('\n')
            sb.append("// ").append(d.file)
                .append(if (d.qualifiedName != d.name) " · ${d.qualifiedName}" else "")
                .append('\n')
            sb.append(d.text)
        }
        val out = sb.toString()
        // Precondition: maxChars must not be negative, or take() throws.
        if (out.length <= maxChars) return out
        // Cut at a line boundary so the result doesn't end mid-line.
        val cut = out.take(maxChars)
        // With no newline in the first maxChars characters, the whole cut is kept and ends
        // mid-line.
        val end = cut.substringBeforeLast('\n')
        // The marker is added after cutting, so the result can exceed maxChars by the marker's
        // length.
        return "$end\n// … truncated"
    }

    // ── Extraction ─────────────────────────────────────────────────────────────

    private fun SourceFile.declarationsIn(): List<Declaration> {
        val result = mutableListOf<Declaration>()
        var depth = 0          // brace depth relative to the file top
        var inBlockComment = false
        // Open container regions: name, the depth its declaration line was seen at, and whether its
        // body has opened yet. A region ends once depth falls back to its declaration depth after the
        // body opened.
        val containerStack = mutableListOf<Triple<String, Int, Boolean>>() // name, declDepth, bodyOpened
        // Lines up to the end of the last container header are not scanned again, so a multi-line
        // header yields exactly one entry.
        var headerSkipUntil = -1
        for (idx in lines.indices) {
            val raw = lines[idx]
            // Strings are stripped here, so a `{` inside a literal does not change the depth.
            val (code, nextInBlock) = codeOnly(raw, inBlockComment)
            inBlockComment = nextInBlock
            val trimmed = raw.trimStart()
            val lineOk = idx > headerSkipUntil &&
                !trimmed.startsWith("*") &&   // KDoc body
                !trimmed.startsWith("//")     // line comment — never declaration syntax
            val insideContainer = containerStack.lastOrNull()
                ?.takeIf { (_, declDepth, bodyOpened) -> bodyOpened && declDepth == depth - 1 }

            // A public `companion object` directly inside an open top-level container becomes a
            // region named after its owner, so its members are qualified with the owner's name.
            val companionOwner = if (lineOk && depth == 1) insideContainer else null
            val isCompanion = companionOwner != null && isPublicCompanion(raw)
            when {
                // The region is pushed at depth 1 under the owner's name, so once its `{` opens,
                // depth-2 members resolve as `Owner.member`, the same as class-body members.
                isCompanion -> containerStack += Triple(companionOwner!!.first, depth, false)
                lineOk && depth <= 2 -> {
                val match = DeclarationPattern.find(raw)
                // A region still waiting for its `{` was a header that ended without one
                // — it must not swallow this declaration, public or not.
                if (match != null) containerStack.removeAll { (_, declDepth, bodyOpened) -> declDepth >= depth && !bodyOpened }
                if (match != null && isPublic(match)) {
                    // Top level: always emit. Nested: only directly inside an open container region;
                    // anything else is a local declaration inside a function body.
                    val owner = containerStack.lastOrNull()
                        ?.takeIf { (_, declDepth, bodyOpened) -> bodyOpened && declDepth == depth - 1 }
                        ?.first
                    if (depth == 0 || owner != null) {
                        // Only kind-like modifiers are kept, giving kinds such as `data class` or
                        // `suspend fun`; visibility and `override` are dropped.
                        val modifiers = match.groupValues[1].split(Regex("\\s+")).filter { it in LabelModifiers }
                        val kind = (modifiers + match.groupValues[2]).joinToString(" ")
                        // A dotted name like `String.trimAll` from an extension keeps only
                        // `trimAll`.
                        val simpleName = match.groupValues[3].substringAfterLast('.')
                        val declEnd = declarationEnd(lines, idx)
                        // Only top-level class, interface or object declarations get an outline; a
                        // nested class is emitted with its full source text.
                        val isContainer = match.groupValues[2] in ContainerKinds && depth == 0
                        val kdocStart = kdocStart(lines, idx)
                        // A container without any `{`, such as `data class P(val x: Int)`, has no
                        // body to outline, so its full text is used.
                        val bodyless = lines.subList(idx, declEnd + 1).none { codeOnly(it, false).first.contains('{') }
                        val isEnum = isContainer && "enum" in modifiers
                        val text = when {
                            !isContainer -> lines.subList(kdocStart, declEnd + 1).joinToString("\n").trimIndent()
                            bodyless -> lines.subList(kdocStart, declEnd + 1).joinToString("\n").trimIndent()
                            else -> outline(
                                lines, kdocStart, idx, declEnd, isEnum = isEnum,
                            )
                        }
                        val qualified = if (owner == null) simpleName else "$owner.$simpleName"
                        val signature = signatureOf(lines, idx, declEnd)
                        result += Declaration(path, simpleName, qualified, kind, signature, text, isContainer)
                        // Constructor properties of a container are indexed as its members.
                        if (isContainer) {
                            containerStack += Triple(simpleName, depth, false)
                            // Constructor parameter lines such as `val x: Int,` sit at brace depth
                            // 0 and would otherwise match as top-level vals, so the main scan
                            // resumes only after the header.
                            val headerEnd = headerEnd(lines, idx, declEnd)
                            result += constructorProperties(this, simpleName, idx, headerEnd)
                            headerSkipUntil = headerEnd
                            if (isEnum) {
                                val parent = simpleName
                                result += enumEntries(lines, idx, declEnd).map { entry ->
                                    val docLine = entryKdoc(lines, idx, entry)
                                    val entrySig = entry.code
                                    val entryText = buildString {
                                        docLine?.let { append("/** $it */\n") }
                                        append(entrySig).append("  // entry of ").append(parent)
                                    }
                                    Declaration(
                                        path, entry.name, "$parent.${entry.name}", "entry",
                                        entrySig, entryText, isContainer = false,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            }
            // Depth is updated only after the line is classified, so a declaration is judged at
            // the depth where its line starts, not after its own `{`.
            depth += braceDelta(code)
            // Open any pending regions once their header's body arrives, then close on depth.
            for (i in containerStack.indices) {
                val (name, declDepth, bodyOpened) = containerStack[i]
                // A region opens on the line where depth first exceeds its declaration depth;
                // `class A {}` on a single line never opens and is later removed as pending.
                if (!bodyOpened && depth > declDepth) containerStack[i] = Triple(name, declDepth, true)
            }
            // Only opened regions close, so a header whose `{` is still on a later line survives
            // the depth check.
            containerStack.removeAll { (_, declDepth, bodyOpened) -> bodyOpened && depth <= declDepth }
        }
        return result
    }

    /**
     * Index position of the line where a container's header ends: the first line on which a body
     * `{` or an `=` starts outside parentheses, else [declEnd].
     */
    private fun headerEnd(lines: List<String>, start: Int, declEnd: Int): Int {
        var depth = 0
        var inBlock = false
        for (i in start..declEnd) {
            val (code, nextInBlock) = codeOnly(lines[i], inBlock)
            inBlock = nextInBlock
            // Parenthesis depth carries across lines, so a default value `= 0` inside the
            // parameter list is not taken as the start of a body.
            if (bodyStart(code, depth) >= 0) return i
            depth += code.count { it == '(' } - code.count { it == ')' }
        }
        return declEnd
    }

    /**
     * `val`/`var` declared in the primary constructor. These read exactly like member properties,
     * but the class-body outline never sees them — they live in the header, outside the braces.
     *
     * Only lines from [regionStart] through [headerEnd] are scanned; private properties are skipped.
     */
    private fun constructorProperties(
        file: SourceFile, className: String, regionStart: Int, headerEnd: Int,
    ): List<Declaration> {
        val found = mutableListOf<Declaration>()
        var inBlock = false
        var kdocStart: Int? = null
        for (i in regionStart..headerEnd) {
            val raw = file.lines[i]
            val (code, nextInBlock) = codeOnly(raw, inBlock)
            inBlock = nextInBlock
            if (raw.trimStart().startsWith("/**")) kdocStart = i
            // On the header line, only text after the first `(` is scanned, so the class keyword
            // and name can't match; with no `(` on that line nothing is taken from it.
            val scanned = if (i == regionStart) code.substringAfter('(', "") else code
            for (prop in ConstructorPropertyPattern.findAll(scanned)) {
                val visibility = prop.groupValues[1]
                if ("private" in visibility) continue // not public API by definition
                val name = prop.groupValues[3]
                // Every property found on this line shares the same doc block, which ends just
                // before the line.
                val docText = kdocStart?.let { s ->
                    file.lines.subList(s, i).joinToString("\n") { it.trim() } + "\n"
                }.orEmpty()
                val decl = prop.value.trim().trimEnd(',')
                found += Declaration(
                    file.path, name, "$className.$name", prop.groupValues[2],
                    decl, "$docText$decl  // constructor property of $className",
                    isContainer = false,
                )
            }
            // A contiguous comment block belongs to the parameter that follows it; anything else ends it.
            if (code.isNotBlank() && !raw.trimStart().startsWith("/**")) kdocStart = null
        }
        return found
    }

    /**
     * The container as an agent wants to read it: header KDoc, signature, enum entries, and each
     * public member's KDoc summary and signature; implementations are left out.
     */
    private fun outline(lines: List<String>, kdocStart: Int, declStart: Int, declEnd: Int, isEnum: Boolean): String {
        val out = StringBuilder()
        // Header KDoc, with its indentation stripped.
        for (i in kdocStart until declStart) out.append(lines[i].trimStart()).append('\n')
        out.append(signatureOf(lines, declStart, declEnd)).append(" {").append('\n')
        if (isEnum) {
            val entries = enumEntries(lines, declStart, declEnd)
            for ((i, e) in entries.withIndex()) {
                val doc = entryKdoc(lines, declStart, e)
                if (doc != null) out.append("    // ").append(doc).append('\n')
                // Every entry but the last gets a trailing comma.
                out.append("    ").append(e.code).append(if (i < entries.lastIndex) "," else "").append('\n')
            }
        }
        // Track nesting so only class-body members are emitted, never locals inside function bodies.
        var depth = 0
        var inBlock = false
        var memberKdocStart: Int? = null
        var companion: StringBuilder? = null   // pending `companion object` members, emitted as a block
        for (i in declStart..declEnd) {
            val raw = lines[i]
            val (code, nextInBlock) = codeOnly(raw, inBlock)
            inBlock = nextInBlock
            val trimmed = raw.trim()
            // Inside a companion, members sit one brace deeper.
            val memberDepth = if (companion != null) 2 else 1
            when {
                // A public `companion object` at class-body level collects its members into a nested
                // block instead of folding them into the outer class.
                depth == 1 && companion == null && !trimmed.startsWith("*") && isPublicCompanion(raw) -> {
                    companion = StringBuilder()
                    memberKdocStart = null
                }
                depth == memberDepth -> {
                    val target = companion ?: out  // companion members go to their own block
                    if (trimmed.startsWith("/**")) memberKdocStart = i
                    val match = DeclarationPattern.find(raw)
                    if (match != null && !trimmed.startsWith("*") && isPublic(match)) {
                        val indent = "    ".repeat(memberDepth)
                        val doc = memberKdocStart?.let { kdocSummary(lines, it, i) }
                        doc?.let { target.append(indent).append("// ").append(it).append('\n') }
                        // A `const` member keeps its whole declaration, value included.
                        val end = declarationEnd(lines, i)
                        // A `const` member keeps its whole declaration, value included, joined
                        // onto one line.
                        val sig = if ("const" in match.groupValues[1].split(Regex("\\s+"))) {
                            lines.subList(i, end + 1).joinToString(" ") { it.trim() }
                        } else signatureOf(lines, i, end)
                        target.append(indent).append(sig).append('\n')
                        memberKdocStart = null
                    } else if (trimmed.isNotEmpty() && !trimmed.startsWith("*") && !trimmed.startsWith("/**") && !trimmed.startsWith("@")) {
                        memberKdocStart = null
                    }
                }
            }
            depth += braceDelta(code)
            // The companion block closes when depth falls back to the class body; a companion with
            // no public members is left out of the outline.
            if (companion != null && depth <= 1) {
                if (companion.isNotEmpty()) {
                    out.append("    companion object {").append('\n')
                    out.append(companion)
                    out.append("    }").append('\n')
                }
                companion = null
            }
        }
        out.append("}")
        return out.toString()
    }

    /** A member's KDoc reduced to its summary line — enough to distinguish two overloads. */
    private fun kdocSummary(lines: List<String>, start: Int, declLine: Int): String? {
        val parts = mutableListOf<String>()
        for (i in start until declLine) {
            val s = lines[i].trim()
                .removePrefix("/**").removeSuffix("*/").removePrefix("*").trim()
            // Stops at the first tag such as `@param`, or at a blank line once prose has started,
            // so only the summary paragraph is kept.
            if (s.startsWith("@") || s.isEmpty() && parts.isNotEmpty()) break
            if (s.isNotEmpty()) parts += s
        }
        val joined = parts.joinToString(" ").ifEmpty { null } ?: return null
        // Capped at 240 characters: 239 of text plus the ellipsis.
        return if (joined.length <= 240) joined else joined.take(239) + "…"
    }

    private fun enumEntries(lines: List<String>, start: Int, declEnd: Int): List<EnumEntry> {
        val entries = mutableListOf<EnumEntry>()
        val accumulated = StringBuilder()
        var entryLine = -1
        // Records the accumulated entry, if it names one, and starts the next.
        fun flush() {
            val code = accumulated.toString().trim()
            // Leading annotations are skipped; a piece with no identifier, such as the empty one
            // after a trailing comma, yields no entry.
            EnumEntryPattern.find(code)?.let { entries += EnumEntry(it.groupValues[1], entryLine, code) }
            accumulated.clear()
            entryLine = -1
        }
        var depth = 0          // 0 = before the enum body's `{`, 1 = directly inside it
        var parenDepth = 0
        var inBlock = false
        for (i in start..declEnd) {
            val (code, nextInBlock) = codeOnly(lines[i], inBlock, keepText = true)
            inBlock = nextInBlock
            var j = 0
            var inString = false
            while (j < code.length) {
                val ch = code[j]
                // The entry's line is the first one with a non-separator character after the body
                // opens, which is what entryKdoc looks above.
                if (depth >= 1 && entryLine < 0 && !ch.isWhitespace() && ch != ',' && ch != '}') entryLine = i
                when {
                    inString -> {
                        accumulated.append(ch)
                        if (ch == '"') inString = false else if (ch == '\\') code.getOrNull(j + 1)?.let { accumulated.append(it); j++ }
                    }
                    depth == 0 -> if (ch == '{') depth = 1
                    ch == '"' -> { inString = true; accumulated.append(ch) }
                    ch == '}' && depth == 1 -> { flush(); return entries }
                    // A `;` at entry level ends the entry list; members follow and are not
                    // entries.
                    depth == 1 && parenDepth == 0 && ch == ';' ->
                        { flush(); return entries } // members follow
                    // Commas inside arguments or entry bodies are nested and never split entries.
                    depth == 1 && parenDepth == 0 && ch == ',' -> flush()
                    ch == '(' -> { parenDepth++; accumulated.append(ch) }
                    ch == ')' -> { parenDepth--; accumulated.append(ch) }
                    ch == '{' -> { depth++; accumulated.append(ch) }
                    ch == '}' -> { depth--; accumulated.append(ch) }
                    else -> accumulated.append(ch)
                }
                j++
            }
            // A space joins the pieces of an entry spread over several lines.
            if (depth >= 1 && accumulated.isNotEmpty()) accumulated.append(' ')
        }
        // Reached only if the body's closing `}` never appears before declEnd.
        flush()
        return entries
    }

    /** The KDoc block sitting directly above an entry, reduced to its prose start. */
    private fun entryKdoc(lines: List<String>, declLine: Int, entry: EnumEntry): String? {
        // Entries on the declaration line have no room for one.
        if (entry.line <= declLine) return null
        val end = entry.line
        val start = kdocStart(lines, end)
        if (start >= end) return null
        return kdocSummary(lines, start, end)
    }

    private data class EnumEntry(val name: String, val line: Int, val code: String)

    /** True unless the matched declaration's modifiers include `private`. */
    private fun isPublic(match: MatchResult): Boolean =
        match.groupValues[1].split(Regex("\\s+")).none { it == "private" }

    /** `[modifiers] companion object …` without a `private` modifier. */
    private fun isPublicCompanion(line: String): Boolean =
        CompanionPattern.find(line)?.let { m ->
            "private" !in m.groupValues[1].split(Regex("\\s+"))
        } ?: false

    /** The declaration's header up to its body or `=`, collapsed onto one line. */
    private fun signatureOf(lines: List<String>, start: Int, declEnd: Int): String {
        // Collapse the full parenthesized signature onto one line.
        val joined = StringBuilder()
        var parenDepth = 0
        var inBlock = false
        for (i in start..declEnd) {
            val (code, nextInBlock) = codeOnly(lines[i], inBlock, keepText = true)
            inBlock = nextInBlock
            val cut = bodyStart(code, parenDepth)
            if (cut >= 0) {
                joined.append(' ').append(code.substring(0, cut).trim())
                break
            }
            joined.append(' ').append(code.trim())
            parenDepth += code.count { it == '(' } - code.count { it == ')' }
            // With balanced parentheses, a line that doesn't end in `,`, `(`, `:` or `=` ends the
            // signature even if no body follows.
            if (parenDepth <= 0) {
                val trimmed = code.trimEnd()
                if (!(trimmed.endsWith(",") || trimmed.endsWith("(") || trimmed.endsWith(":") || trimmed.endsWith("="))) break
            }
        }
        // Example: ` fun f( a: Int )` spread over three lines becomes `fun f(a: Int)`.
        return joined.toString().replace(Regex("\\s+"), " ").replace("( ", "(").replace(" )", ")").trim()
    }

    private fun bodyStart(line: String, startDepth: Int): Int {
        var parenDepth = startDepth
        for (k in line.indices) {
            when (line[k]) {
                '(' -> parenDepth++
                ')' -> parenDepth--
                // Only an `=` outside parentheses that isn't part of `==`, `!=`, `<=` or `>=` starts a body.
                '=' -> if (parenDepth <= 0 && line.getOrNull(k + 1) != '=' && line.getOrNull(k - 1) !in listOf('!', '<', '>', '=')) return k
                '{' -> if (parenDepth <= 0) return k
            }
        }
        return -1
    }

    /** Last line of the declaration — through the body braces, the `(…)`, or a continuation line. */
    private fun declarationEnd(lines: List<String>, start: Int): Int {
        var braces = 0
        var parens = 0
        var sawBody = false
        var inBlock = false
        for (i in start..lines.lastIndex) {
            val (code, nextInBlock) = codeOnly(lines[i], inBlock)
            inBlock = nextInBlock
            for (ch in code) when (ch) {
                '(' -> parens++
                ')' -> parens--
                '{' -> { braces++; sawBody = true }
                '}' -> braces--
            }
            val trimmed = code.trimEnd()
            // A trailing `,`, `(`, `:` or `=`, or a next line starting with `.`, `?.`, `:`, `=` or `{`,
            // means the declaration continues.
            val continuationLine =
                trimmed.endsWith(",") || trimmed.endsWith("(") || trimmed.endsWith(":") || trimmed.endsWith("=") ||
                lines.getOrNull(i + 1)?.trimStart()?.let { next ->
                    next.startsWith(".") || next.startsWith("?.") || next.startsWith(":") ||
                        next.startsWith("=") || next.startsWith("{")
                } == true
            // An expression body ending in `=` continues onto the next line; once braces and
            // parentheses balance, a line that opened a body ends the declaration regardless of
            // trailing punctuation.
            if (braces <= 0 && parens <= 0 && (sawBody || !continuationLine)) return i
        }
        // Unbalanced braces or parentheses run the declaration to the end of the file.
        return lines.lastIndex
    }

    /** First line of the KDoc block directly above a declaration (or the declaration itself). */
    private fun kdocStart(lines: List<String>, declLine: Int): Int {
        var i = declLine - 1
        while (i >= 0) {
            val trimmed = lines[i].trim()
            // Annotation lines between a KDoc and its declaration are walked over too; a blank
            // line or a `//` comment stops the walk.
            if (trimmed.startsWith("@") || trimmed.startsWith("*") || trimmed.startsWith("/**") || trimmed.startsWith("*/")) {
                i--
            } else break
        }
        // Returns declLine itself when nothing qualifies directly above it.
        return i + 1
    }

    private fun braceDelta(code: String): Int = code.count { it == '{' } - code.count { it == '}' }

    /**
     * Strips comments and — when [keepText] is false — string literals, tracking block comments
     * across lines, so a `{` inside a literal can't open a phantom body.
     */
    private fun codeOnly(line: String, inBlockComment: Boolean, keepText: Boolean = false): Pair<String, Boolean> {
        val out = StringBuilder()
        var i = 0
        var blocked = inBlockComment
        var inString = false
        while (i < line.length) {
            val c = line[i]
            val next = line.getOrNull(i + 1)
            when {
                // Block comment state carries across lines through the returned flag.
                blocked -> if (c == '*' && next == '/') { blocked = false; i++ }
                inString -> when (c) {
                    '\\' -> {
                        if (keepText) {
                            out.append(c)
                            line.getOrNull(i + 1)?.let { out.append(it) }
                        }
                        // An escaped character is skipped, so `\"` does not end the literal.
                        i++
                    }
                    '"' -> { inString = false; if (keepText) out.append(c) }
                    else -> if (keepText) out.append(c)
                }
                // Everything after `//` is dropped, including any braces.
                c == '/' && next == '/' -> return out.toString() to blocked
                c == '/' && next == '*' -> { blocked = true; i++ }
                c == '"' -> { inString = true; if (keepText) out.append(c) }
                // Three-character char literals such as `'{'` are dropped so they don't affect brace counts.
                c == '\'' && line.getOrNull(i + 2) == '\'' -> i += 2
                else -> out.append(c)
            }
            i++
        }
        return out.toString() to blocked
    }

    private companion object {
        val LabelModifiers = setOf(
            "abstract", "sealed", "open", "data", "enum", "annotation", "value", "suspend", "companion", "fun",
        )
        val ContainerKinds = setOf("class", "interface", "object")
        val EnumEntryPattern = Regex(
            """^(?:@[A-Za-z_][A-Za-z0-9_.]*(?:\([^)]*\))?\s*)*([A-Za-z_][A-Za-z0-9_]*)""",
        )
        // Header of a `companion object`, capturing its visibility modifiers.
        val CompanionPattern = Regex(
            """^\s*((?:(?:public|internal|private|protected)\s+)*)companion\s+object\b""",
        )
        /**
         * Groups: 1 is the visibility and other modifiers, 2 is `val` or `var`, 3 is the name; the
         * type and an optional default value follow.
         */
        val ConstructorPropertyPattern = Regex(
            """((?:(?:public|internal|private|protected|open|override)\s+)*)(val|var)\s+""" +
            """([A-Za-z_][A-Za-z0-9_]*)\s*:\s*[^,=)]+(?:\([^)]*\)[^,=)]*)?(?:\s*=\s*[^,)]+(?:\([^)]*\))?)?""",
        )
        /**
         * Groups: 1 is the modifiers, 2 is the declaration keyword, 3 is the name, which may be
         * dotted by an extension receiver; type parameters before the name are skipped.
         */
        val DeclarationPattern = Regex(
            """^\s*((?:(?:public|internal|private|protected|open|abstract|sealed|data|enum|annotation|""" +
                """inline|value|suspend|override|operator|infix|const|lateinit|inner|companion|actual|fun|""" +
                """expect|external|tailrec)\s+)*)(class|interface|object|fun|val|var|typealias)\s+""" +
                """(?:<[^>]*>\s*)?([A-Za-z_][A-Za-z0-9_.]*)""",
        )

        /**
         * Splits the bundled text into per-file chunks at banner-delimited path headers. Lines before
         * the first header are dropped.
         */
        fun splitFiles(text: String): List<SourceFile> {
            // CRLF line endings are normalized so banner and path lines compare alike.
            val lines = text.replace("\r\n", "\n").lines()
            val out = mutableListOf<SourceFile>()
            var current: String? = null
            var body = mutableListOf<String>()
            var i = 0
            while (i < lines.size) {
                val line = lines[i]
                // A banner only counts when another banner sits two lines below it, so a lone `//
                // ═══` divider inside a file body stays as ordinary content.
                if (line.startsWith("// ═══") && lines.getOrNull(i + 2)?.startsWith("// ═══") == true) {
                    current?.let { out += SourceFile(it, body) }
                    // The path is the middle banner line without its `//` prefix.
                    current = lines[i + 1].removePrefix("//").trim()
                    body = mutableListOf()
                    i += 3
                    continue
                }
                // Lines before the first banner have no file and are dropped.
                current?.let { body += line }
                i++
            }
            current?.let { out += SourceFile(it, body) }
            return out
        }
    }

    private data class SourceFile(val path: String, val lines: List<String>)
}
