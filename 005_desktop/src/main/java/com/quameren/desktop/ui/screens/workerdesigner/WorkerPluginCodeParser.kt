/*
 * Turns the text of a worker plugin's Kotlin source into a WorkerPluginSchema for preview, without
 * compiling it, by finding annotations with regular expressions and reading their named arguments.
 * parseWithDiagnostics drives the work: it first gathers diagnostics for arguments that name
 * constants it cannot resolve, then reads the @WorkerPlugin metadata, and only if that yields an
 * id does it go on to collect parameter fields, output folders and input and output ports. Each
 * annotation reader cuts out the argument text with a paren scanner that skips comments and
 * literals. Most values then go through typed extractors that try a literal first and fall back to
 * a const val found anywhere in the whole source. The object keeps no state between calls.
 */
package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.schema.OutputField
import com.quameren.desktop.workerplugins.schema.ParamField
import com.quameren.desktop.workerplugins.schema.WorkerPluginMetadata
import com.quameren.desktop.workerplugins.schema.WorkerPluginSchema
import com.quameren.workerplugin.sdk.domain.ArtifactCardinality
import com.quameren.workerplugin.sdk.domain.ArtifactFormat
import com.quameren.workerplugin.sdk.domain.ArtifactKind
import com.quameren.workerplugin.sdk.domain.InputRequirementCondition
import com.quameren.workerplugin.sdk.domain.InputSourceKind
import com.quameren.workerplugin.sdk.domain.WorkerInputPort
import com.quameren.workerplugin.sdk.domain.WorkerOutputPort

/**
 * Best-effort read-only preview parser for worker plugin source code.
 * Extracts plugin metadata, parameter fields and ports from Kotlin annotations
 * using regex (not a full AST parse).
 *
 * Supports primitive literals and simple const val references. Expressions
 * that cannot be resolved are reported as source diagnostics.
 */
object WorkerPluginCodeParser {

    fun parse(source: String): WorkerPluginSchema? {
        return parseWithDiagnostics(source).schema
    }

    fun parseWithDiagnostics(source: String): WorkerPluginSourceParseResult {
        // Diagnostics are gathered before the metadata check, so a source whose plugin id cannot
        // be read still reports it, for example an id that refers to a constant the preview cannot
        // resolve.
        val diagnostics = collectDiagnostics(source)
        val metadata = parseWorkerPlugin(source) ?: return WorkerPluginSourceParseResult(null, diagnostics)

        // Parameter fields and output folders need a property declaration right after their
        // annotation. The ports built below are read from the annotation text alone and carry no
        // property name.
        val paramFields = parseParamFields(source)
        val outputFields = parseOutputFields(source)

        return WorkerPluginSourceParseResult(
            WorkerPluginSchema(
                metadata = metadata,
                paramFields = paramFields,
                outputFields = outputFields,
                inputPorts = parseInputPorts(source),
                outputPorts = parseOutputPorts(source)
            ),
            diagnostics
        )
    }

    /**
     * Generates default parameter values from the parsed schema.
     */
    fun getDefaultParameters(schema: WorkerPluginSchema): Map<String, Any?> {
        // Keys are property names. If two fields share one, the later field in schema order
        // overwrites the earlier value.
        val params = mutableMapOf<String, Any?>()
        for (field in schema.paramFields) {
            // The when has no else branch, so every ParamField subtype needs a case here. List and
            // InputReference get fixed empty values rather than a field default, and
            // parseParamFields never creates those two kinds.
            val defaultValue: Any? = when (field) {
                is ParamField.String -> field.defaultValue
                is ParamField.Int -> field.defaultValue
                is ParamField.Float -> field.defaultValue
                is ParamField.Boolean -> field.defaultValue
                is ParamField.Enum -> field.defaultValue
                is ParamField.List -> emptyList<Any>()
                is ParamField.InputReference -> ""
            }
            params[field.propertyName] = defaultValue
        }
        return params
    }

    private fun parseWorkerPlugin(source: String): WorkerPluginMetadata? {
        // Only the first @WorkerPlugin in the text is used. The word boundary keeps longer names
        // that merely start with WorkerPlugin from matching.
        val annotationMatch = Regex("""@WorkerPlugin\b""").find(source) ?: return null
        val content = extractAnnotationContent(source, annotationMatch.range.first) ?: return null
        // A missing or unresolvable id is the one case that makes the whole parse return no
        // schema. Every other argument falls back to a default, and name falls back to the id.
        val id = extractStringParam(content, "id", source) ?: return null
        val name = extractStringParam(content, "name", source) ?: id
        val description = extractStringParam(content, "description", source) ?: ""
        val icon = extractStringParam(content, "icon", source) ?: "extension"
        // color is read as hex first, then as decimal, then through a const val. An absent or
        // unreadable value takes the fixed default.
        val color = extractLongParam(content, "color", source) ?: 0xFF9E9E9EL
        val category = extractStringParam(content, "category", source) ?: "General"
        val usesDatastore = extractBooleanParam(content, "usesDatastore", source) ?: false
        return WorkerPluginMetadata(id, name, description, icon, color, category, usesDatastore)
    }

    private fun parseParamFields(source: String): List<ParamField> {
        val fields = mutableListOf<ParamField>()
        var order = 0
        // copy replaces the Int.MAX_VALUE placeholder that each typed parser writes into order.
        for (f in parseStringParams(source)) { fields.add(f.copy(order = order++)) }
        for (f in parseIntParams(source)) { fields.add(f.copy(order = order++)) }
        for (f in parseFloatParams(source)) { fields.add(f.copy(order = order++)) }
        for (f in parseBooleanParams(source)) { fields.add(f.copy(order = order++)) }
        for (f in parseEnumParams(source)) { fields.add(f.copy(order = order++)) }
        // The counter already rises in list order, so the values are sequential before this sort
        // runs.
        return fields.sortedBy { it.order }
    }

    /**
     * Extracts the content between outer parentheses of an annotation match,
     * starting from the position of the annotation name in the source.
     * Comments and string literals (including raw strings) are skipped while
     * matching, so annotation arguments can span lines or contain parentheses.
     */
    private fun extractAnnotationContent(source: String, startIndex: Int): String? {
        // The search takes the first '(' at or after the annotation name. For @WorkerPlugin(id =
        // "x") the result is id = "x", the text strictly between that paren and its partner. Null
        // means there was no '(' or no balanced close.
        val openParen = source.indexOf('(', startIndex)
        if (openParen == -1) return null
        val closeParen = findMatchingParen(source, openParen)
        if (closeParen == -1) return null
        return source.substring(openParen + 1, closeParen)
    }

    private fun parseStringParams(source: String): List<ParamField.String> {
        val results = mutableListOf<ParamField.String>()
        // Match @StringParam(...) using balanced-paren extraction to handle
        // multi-line annotations with nested parentheses inside string literals.
        val annotationStart = Regex("""@StringParam\s*\(""")
        // Every occurrence is taken and each becomes one field, so two annotated properties yield
        // two fields even when they share a display name.
        for (match in annotationStart.findAll(source)) {
            val content = extractAnnotationContent(source, match.range.first) ?: continue
            // After the annotation's closing paren, a property declaration follows.
            val afterAnnotation = source.substring(match.range.first)
            val openIdx = afterAnnotation.indexOf('(')
            val annotationEnd = findMatchingParen(afterAnnotation, openIdx)
            if (annotationEnd < 0) continue

            val afterClose = afterAnnotation.substring(annotationEnd + 1)
            // Between the closing paren and the declaration, only whitespace and the listed
            // modifiers may appear. Any other text there, such as a second annotation or a
            // comment, makes the regex fail, and the annotation is skipped without a field.
            val propMatch = Regex("""^\s*(?:(?:private|internal|protected|public)\s+)?(?:override\s+)?(?:lateinit\s+)?(?:var|val)\s+(\w+)""")
                .find(afterClose) ?: continue
            val propertyName = propMatch.groupValues[1]

            // The display name falls back to the property name. The other arguments fall back to
            // empty strings or false.
            val name = extractStringParam(content, "name", source) ?: propertyName
            val description = extractStringParam(content, "description", source) ?: ""
            val defaultValue = extractStringParam(content, "defaultValue", source) ?: ""
            val multiline = extractBooleanParam(content, "multiline", source) ?: false
            val placeholder = extractStringParam(content, "placeholder", source) ?: ""
            val password = extractBooleanParam(content, "password", source) ?: false
            val required = extractBooleanParam(content, "required", source) ?: false

            // order is set to Int.MAX_VALUE here and replaced by parseParamFields. Group,
            // visibility conditions and the advanced flag are never read from source and stay null
            // or false.
            results.add(
                ParamField.String(
                    propertyName = propertyName,
                    group = null,
                    showIf = null,
                    hideIf = null,
                    advanced = false,
                    order = Int.MAX_VALUE,
                    displayName = name,
                    description = description,
                    defaultValue = defaultValue,
                    multiline = multiline,
                    placeholder = placeholder,
                    password = password,
                    required = required
                )
            )
        }
        return results
    }

    private fun findMatchingParen(source: String, startIndex: Int): Int {
        // A negative start is what indexOf returns when no '(' exists, and it yields -1 at once.
        if (startIndex < 0) return -1
        // Scans forward as a small state machine. Inside a line comment, block comment, raw
        // string, string or char literal, parentheses are ignored; only bare '(' and ')' change
        // depth. The index of the ')' that brings depth back to zero is returned, and -1 means the
        // text ended first. In (a = "x)", b = f(1)) the ')' inside the string is ignored, f(1)
        // goes to depth 2 and back, and the final ')' is returned.
        var depth = 0
        var index = startIndex
        var inTripleString = false
        var inString = false
        var inChar = false
        var escaped = false
        var inLineComment = false
        var blockCommentDepth = 0
        while (index < source.length) {
            val ch = source[index]
            val next = source.getOrNull(index + 1)
            val isTriple = source.startsWith("\"\"\"", index)

            // Branch order matters: the states for being inside a comment or literal are tested
            // before any opener, so a quote inside a comment, or // inside a string, does not
            // change state.
            when {
                inLineComment -> {
                    if (ch == '\n') inLineComment = false
                }
                blockCommentDepth > 0 -> {
                    if (ch == '/' && next == '*') {
                        blockCommentDepth++
                        index++
                    } else if (ch == '*' && next == '/') {
                        blockCommentDepth--
                        index++
                    }
                }
                // Raw strings have no escapes, so only a closing triple quote ends them. index +=
                // 2 plus the loop's own increment skips all three quotes.
                inTripleString -> {
                    if (isTriple) {
                        inTripleString = false
                        index += 2
                    }
                }
                inString -> {
                    // A backslash marks the next character as escaped, so \" does not end the
                    // literal.
                    if (escaped) {
                        escaped = false
                    } else if (ch == '\\') {
                        escaped = true
                    } else if (ch == '"') {
                        inString = false
                    }
                }
                inChar -> {
                    if (escaped) {
                        escaped = false
                    } else if (ch == '\\') {
                        escaped = true
                    } else if (ch == '\'') {
                        inChar = false
                    }
                }
                // A line comment lasts until the next newline. If the source ends inside one while
                // parens are still open, the result is -1.
                ch == '/' && next == '/' -> {
                    inLineComment = true
                    index++
                }
                ch == '/' && next == '*' -> {
                    blockCommentDepth++
                    index++
                }
                // The triple-quote test must come before the single '"' case; otherwise a raw
                // string would be read as an empty string followed by the start of a new one.
                isTriple -> {
                    inTripleString = true
                    index += 2
                }
                ch == '"' -> inString = true
                ch == '\'' -> inChar = true
                ch == '(' -> depth++
                ch == ')' -> {
                    depth--
                    if (depth == 0) return index
                }
            }
            // Every branch relies on this one increment, and multi-character tokens only add their
            // extra steps above.
            index++
        }
        return -1
    }

    private fun parseIntParams(source: String): List<ParamField.Int> {
        val results = mutableListOf<ParamField.Int>()
        // Uses the same approach as parseStringParams: balanced-paren content first, then the
        // property name from the declaration after the closing paren.
        val annotationStart = Regex("""@IntParam\s*\(""")
        for (match in annotationStart.findAll(source)) {
            val content = extractAnnotationContent(source, match.range.first) ?: continue
            val afterAnnotation = source.substring(match.range.first)
            val openIdx = afterAnnotation.indexOf('(')
            val annotationEnd = findMatchingParen(afterAnnotation, openIdx)
            if (annotationEnd < 0) continue

            val afterClose = afterAnnotation.substring(annotationEnd + 1)
            val propMatch = Regex("""^\s*(?:(?:private|internal|protected|public)\s+)?(?:override\s+)?(?:lateinit\s+)?(?:var|val)\s+(\w+)""")
                .find(afterClose) ?: continue
            val propertyName = propMatch.groupValues[1]

            val name = extractStringParam(content, "name", source) ?: propertyName
            val description = extractStringParam(content, "description", source) ?: ""
            // defaultValue falls back to 0 and step to 1 when missing or unreadable.
            val defaultValue = extractIntParam(content, "defaultValue", source) ?: 0
            // min and max may be numbers or strings. A string form, literal or resolved from a
            // const String, is tried first; if one exists, the integer read is skipped. min = 5
            // has no string form, so extractIntParam gives 5 and the pair (5, null). min = "count"
            // gives (null, "count"), stored as minFrom. min = "10" gives (10, null). No min at all
            // gives (null, null).
            val minRaw = extractStringParam(content, "min", source)
            val maxRaw = extractStringParam(content, "max", source)
            val min = if (minRaw == null) extractIntParam(content, "min", source) else null
            val max = if (maxRaw == null) extractIntParam(content, "max", source) else null
            // The pair holds a fixed bound first and the name to take the bound from second, and
            // at most one side is non-null.
            val minConstraint = when {
                min != null -> min to null
                else -> parseIntConstraint(minRaw)
            }
            val maxConstraint = when {
                max != null -> max to null
                else -> parseIntConstraint(maxRaw)
            }
            val step = extractIntParam(content, "step", source) ?: 1

            results.add(
                ParamField.Int(
                    propertyName = propertyName,
                    group = null,
                    showIf = null,
                    hideIf = null,
                    advanced = false,
                    order = Int.MAX_VALUE,
                    displayName = name,
                    description = description,
                    defaultValue = defaultValue,
                    min = minConstraint.first,
                    max = maxConstraint.first,
                    minFrom = minConstraint.second,
                    maxFrom = maxConstraint.second,
                    step = step
                )
            )
        }
        return results
    }

    private fun parseIntConstraint(raw: String?): Pair<Int?, String?> {
        // An empty string counts as no constraint rather than a reference.
        if (raw.isNullOrEmpty()) return null to null
        // A numeric string is treated as a literal bound. Anything else is kept verbatim as the
        // name to take the bound from.
        val literal = raw.toIntOrNull()
        return if (literal != null) literal to null else null to raw
    }

    private fun parseFloatParams(source: String): List<ParamField.Float> {
        val results = mutableListOf<ParamField.Float>()
        val annotationStart = Regex("""@FloatParam\s*\(""")
        for (match in annotationStart.findAll(source)) {
            val content = extractAnnotationContent(source, match.range.first) ?: continue
            val afterAnnotation = source.substring(match.range.first)
            val openIdx = afterAnnotation.indexOf('(')
            val annotationEnd = findMatchingParen(afterAnnotation, openIdx)
            if (annotationEnd < 0) continue

            val afterClose = afterAnnotation.substring(annotationEnd + 1)
            val propMatch = Regex("""^\s*(?:(?:private|internal|protected|public)\s+)?(?:override\s+)?(?:lateinit\s+)?(?:var|val)\s+(\w+)""")
                .find(afterClose) ?: continue
            val propertyName = propMatch.groupValues[1]

            val name = extractStringParam(content, "name", source) ?: propertyName
            val description = extractStringParam(content, "description", source) ?: ""
            // When an argument is absent or unreadable, the defaults are 0 for the value, the full
            // negative and positive float range as bounds, 2 decimals and a step of 0.1.
            val defaultValue = extractFloatParam(content, "defaultValue", source) ?: 0f
            val min = extractFloatParam(content, "min", source) ?: -Float.MAX_VALUE
            val max = extractFloatParam(content, "max", source) ?: Float.MAX_VALUE
            val decimals = extractIntParam(content, "decimals", source) ?: 2
            val step = extractFloatParam(content, "step", source) ?: 0.1f

            results.add(
                ParamField.Float(
                    propertyName = propertyName,
                    group = null,
                    showIf = null,
                    hideIf = null,
                    advanced = false,
                    order = Int.MAX_VALUE,
                    displayName = name,
                    description = description,
                    defaultValue = defaultValue,
                    min = min,
                    max = max,
                    step = step,
                    decimals = decimals
                )
            )
        }
        return results
    }

    private fun parseBooleanParams(source: String): List<ParamField.Boolean> {
        val results = mutableListOf<ParamField.Boolean>()
        val annotationStart = Regex("""@BooleanParam\s*\(""")
        for (match in annotationStart.findAll(source)) {
            val content = extractAnnotationContent(source, match.range.first) ?: continue
            val afterAnnotation = source.substring(match.range.first)
            val openIdx = afterAnnotation.indexOf('(')
            val annotationEnd = findMatchingParen(afterAnnotation, openIdx)
            if (annotationEnd < 0) continue

            val afterClose = afterAnnotation.substring(annotationEnd + 1)
            val propMatch = Regex("""^\s*(?:(?:private|internal|protected|public)\s+)?(?:override\s+)?(?:lateinit\s+)?(?:var|val)\s+(\w+)""")
                .find(afterClose) ?: continue
            val propertyName = propMatch.groupValues[1]

            val name = extractStringParam(content, "name", source) ?: propertyName
            val description = extractStringParam(content, "description", source) ?: ""
            val defaultValue = extractBooleanParam(content, "defaultValue", source) ?: false
            // The labels default to "Yes" and "No".
            val trueLabel = extractStringParam(content, "trueLabel", source) ?: "Yes"
            val falseLabel = extractStringParam(content, "falseLabel", source) ?: "No"

            results.add(
                ParamField.Boolean(
                    propertyName = propertyName,
                    group = null,
                    showIf = null,
                    hideIf = null,
                    advanced = false,
                    order = Int.MAX_VALUE,
                    displayName = name,
                    description = description,
                    defaultValue = defaultValue,
                    trueLabel = trueLabel,
                    falseLabel = falseLabel
                )
            )
        }
        return results
    }

    private fun parseEnumParams(source: String): List<ParamField.Enum> {
        val results = mutableListOf<ParamField.Enum>()
        val annotationStart = Regex("""@EnumParam\s*\(""")
        for (match in annotationStart.findAll(source)) {
            val content = extractAnnotationContent(source, match.range.first) ?: continue
            val afterAnnotation = source.substring(match.range.first)
            val openIdx = afterAnnotation.indexOf('(')
            val annotationEnd = findMatchingParen(afterAnnotation, openIdx)
            if (annotationEnd < 0) continue

            val afterClose = afterAnnotation.substring(annotationEnd + 1)
            val propMatch = Regex("""^\s*(?:(?:private|internal|protected|public)\s+)?(?:override\s+)?(?:lateinit\s+)?(?:var|val)\s+(\w+)""")
                .find(afterClose) ?: continue
            val propertyName = propMatch.groupValues[1]

            val name = extractStringParam(content, "name", source) ?: propertyName
            val description = extractStringParam(content, "description", source) ?: ""
            var defaultValue = extractStringParam(content, "defaultValue", source) ?: ""
            // Options come only from double-quoted literals inside an array, and a missing
            // argument gives an empty list. With options = ["fast", "slow"] and no defaultValue,
            // the default becomes "fast". With no options the default stays "".
            val options = extractStringArrayParam(content, "options")
            if (defaultValue.isEmpty() && options.isNotEmpty()) {
                defaultValue = options.first()
            }

            // enumClass is String because the source is not compiled, so options are plain strings
            // with no enum type behind them.
            results.add(
                ParamField.Enum(
                    propertyName = propertyName,
                    group = null,
                    showIf = null,
                    hideIf = null,
                    advanced = false,
                    order = Int.MAX_VALUE,
                    displayName = name,
                    description = description,
                    enumClass = String::class.java,
                    defaultValue = defaultValue,
                    options = options
                )
            )
        }
        return results
    }

    private fun parseInputPorts(source: String): List<WorkerInputPort> {
        val results = mutableListOf<WorkerInputPort>()
        // Ports are read from the annotation alone, with no following property declaration, and a
        // port without an id is skipped.
        val annotationStart = Regex("""@WorkerInput\s*\(""")
        for (match in annotationStart.findAll(source)) {
            val content = extractAnnotationContent(source, match.range.first) ?: continue
            val id = extractStringParam(content, "id", source) ?: continue
            val label = extractStringParam(content, "label", source) ?: id
            // A blank description becomes null rather than an empty string.
            val description = extractStringParam(content, "description", source)?.takeIf { it.isNotBlank() }
            // Absent or unknown names fall back: kind to FILE, cardinality to MANY.
            val kind = extractEnumParam(content, "kind", ArtifactKind.FILE)
            val cardinality = extractEnumParam(content, "cardinality", ArtifactCardinality.MANY)
            val acceptedFormats = parseFormatList(extractStringArrayParam(content, "acceptedFormats"))
            // Input ports are required unless the annotation says otherwise.
            val required = extractBooleanParam(content, "required", source) ?: true
            // A requiredWhenParameter that is missing or only whitespace means no condition.
            // Otherwise the condition pairs that key with requiredWhenEquals, which defaults to
            // "".
            val conditionParameterKey = extractStringParam(content, "requiredWhenParameter", source)
                ?.trim()
                ?.takeIf { it.isNotEmpty() }
            val condition = conditionParameterKey?.let { key ->
                InputRequirementCondition(
                    parameter = key,
                    equals = extractStringParam(content, "requiredWhenEquals", source) ?: ""
                )
            }
            // toSet drops repeated sources. An empty result, whether the argument is missing or
            // none of its names match an InputSourceKind constant, is replaced by the four default
            // sources.
            val parsedSources = extractEnumArrayParam<InputSourceKind>(content, "allowedSources").toSet()
            results += WorkerInputPort(
                id = id,
                label = label,
                description = description,
                kind = kind,
                cardinality = cardinality,
                acceptedFormats = acceptedFormats,
                required = required,
                requiredWhen = condition,
                allowedSources = parsedSources.ifEmpty { defaultInputSources() }
            )
        }
        return results
    }

    private fun parseOutputPorts(source: String): List<WorkerOutputPort> {
        val results = mutableListOf<WorkerOutputPort>()
        val annotationStart = Regex("""@WorkerOutput\s*\(""")
        for (match in annotationStart.findAll(source)) {
            val content = extractAnnotationContent(source, match.range.first) ?: continue
            val id = extractStringParam(content, "id", source) ?: continue
            val label = extractStringParam(content, "label", source) ?: id
            val description = extractStringParam(content, "description", source)?.takeIf { it.isNotBlank() }
            val kind = extractEnumParam(content, "kind", ArtifactKind.FILE)
            val cardinality = extractEnumParam(content, "cardinality", ArtifactCardinality.MANY)
            // Output ports use the same fallbacks as input ports for label, description, kind,
            // cardinality and required, plus a path that defaults to "".
            results += WorkerOutputPort(
                id = id,
                label = label,
                description = description,
                kind = kind,
                cardinality = cardinality,
                producedFormats = parseFormatList(extractStringArrayParam(content, "producedFormats")),
                required = extractBooleanParam(content, "required", source) ?: true,
                path = extractStringParam(content, "path", source).orEmpty()
            )
        }
        return results
    }

    private fun parseOutputFields(source: String): List<OutputField> {
        val results = mutableListOf<OutputField>()
        // Output folders, like parameters, need a property declaration after the annotation, and
        // an unnamed folder is shown as "Output Folder".
        val annotationStart = Regex("""@OutputFolder\s*\(""")
        for (match in annotationStart.findAll(source)) {
            val content = extractAnnotationContent(source, match.range.first) ?: continue
            val afterAnnotation = source.substring(match.range.first)
            val openIdx = afterAnnotation.indexOf('(')
            val annotationEnd = findMatchingParen(afterAnnotation, openIdx)
            if (annotationEnd < 0) continue

            val afterClose = afterAnnotation.substring(annotationEnd + 1)
            val propMatch = Regex("""^\s*(?:(?:private|internal|protected|public)\s+)?(?:override\s+)?(?:lateinit\s+)?(?:var|val)\s+(\w+)""")
                .find(afterClose) ?: continue
            val propertyName = propMatch.groupValues[1]

            val name = extractStringParam(content, "name", source) ?: "Output Folder"
            val description = extractStringParam(content, "description", source) ?: ""
            val subfolderPattern = extractStringParam(content, "subfolderPattern", source) ?: ""

            results.add(
                OutputField(
                    propertyName = propertyName,
                    displayName = name,
                    description = description,
                    subfolderPattern = subfolderPattern
                )
            )
        }
        return results
    }

    // --- Helper extraction functions ---

    private fun extractStringParam(content: String, name: String, source: String = content): String? {
        // Tries three forms in a fixed order: raw string, escaped string, then identifier
        // reference. The raw form must come first, because the escaped pattern would otherwise
        // match the first two quotes of """abc""" as an empty string. Raw-string text is returned
        // without unescaping, since raw strings have no escapes. The argument name is not
        // anchored, so the first "name =" anywhere in content matches.
        val rawRegex = Regex("""$name\s*=\s*\"\"\"([\s\S]*?)\"\"\"""")
        rawRegex.find(content)?.let { return it.groupValues[1] }

        // The alternation consumes a backslash together with the next character, so \" stays
        // inside the match. For "a\"b" the captured text is a\"b, which unescapes to a"b.
        val escapedRegex = Regex("""$name\s*=\s*"((?:[^"\\]|\\.)*)"""")
        escapedRegex.find(content)?.let { return unescapeStringLiteral(it.groupValues[1]) }

        // A reference such as Consts.PLUGIN_ID is resolved by its last segment, PLUGIN_ID. The
        // keywords null, true and false give null. A number like 5 does not match, because the
        // first character must be a letter or underscore.
        val referenceRegex = Regex("""$name\s*=\s*([A-Za-z_][A-Za-z0-9_.]*)\b""")
        referenceRegex.find(content)?.let { match ->
            val reference = match.groupValues[1]
            return when (reference) {
                "null" -> null
                "true", "false" -> null
                else -> resolveConstStringReference(source, reference.substringAfterLast('.'))
            }
        }

        return null
    }

    /**
     * Finds the first const val with that simple name anywhere in the source, whatever object
     * declares it. The optional ": String" lets both typed and untyped declarations match.
     * Raw-string initializers are tried before escaped ones for the same reason as in
     * extractStringParam. A constant whose value is not a string literal gives null.
     */
    private fun resolveConstStringReference(source: String, name: String): String? {
        val declarationPrefix = """(?:(?:private|internal|protected|public)\s+)?const\s+val\s+$name\s*(?::\s*String\s*)?="""
        Regex("""$declarationPrefix\s*\"\"\"([\s\S]*?)\"\"\"""")
            .find(source)?.let { return it.groupValues[1] }
        Regex("""$declarationPrefix\s*"((?:[^"\\]|\\.)*)"""")
            .find(source)?.let { return unescapeStringLiteral(it.groupValues[1]) }
        return null
    }

    private fun unescapeStringLiteral(value: String): String = buildString {
        var index = 0
        while (index < value.length) {
            val char = value[index]
            if (char == '\\' && index + 1 < value.length) {
                // ++index moves onto the escape letter, so the loop's own increment then lands
                // after the pair.
                val escaped = value[++index]
                append(when (escaped) {
                    'b' -> '\b'
                    'n' -> '\n'
                    'r' -> '\r'
                    't' -> '\t'
                    '\\' -> '\\'
                    '"' -> '"'
                    '\'' -> '\''
                    '$' -> '$'
                    else -> {
                        // For an unknown escape, the backslash is appended here. The letter is
                        // then appended by the outer append as the value of the when.
                        append(char)
                        escaped
                    }
                })
            } else {
                append(char)
            }
            index++
        }
    }

    /**
     * A literal integer wins. One too large for Int makes toIntOrNull return null, and the code
     * falls through to the reference lookup, which finds nothing for a number. A constant such as
     * const val MAX_STEPS = 10L resolves to "10L", loses the L and parses as 10.
     */
    private fun extractIntParam(content: String, name: String, source: String = content): Int? {
        Regex("""$name\s*=\s*(-?\d+)""").find(content)?.let {
            it.groupValues[1].toIntOrNull()?.let { value -> return value }
        }
        return extractReference(content, name)?.let { resolveConstPrimitive(source, it) }
            ?.removeSuffix("L")
            ?.toIntOrNull()
    }

    private fun extractFloatParam(content: String, name: String, source: String = content): Float? {
        // The digit-and-dot pattern also accepts plain integers, so min = 0 reads as 0.0, and a
        // trailing f is left out of the capture. A constant such as const val SCALE = 2.5F
        // resolves to "2.5F" and parses as 2.5 once the suffix is removed.
        Regex("""$name\s*=\s*(-?[\d.]+)f?""").find(content)?.let {
            it.groupValues[1].toFloatOrNull()?.let { value -> return value }
        }
        return extractReference(content, name)?.let { resolveConstPrimitive(source, it) }
            ?.removeSuffix("f")
            ?.removeSuffix("F")
            ?.toFloatOrNull()
    }

    private fun extractLongParam(content: String, name: String, source: String = content): Long? {
        // Hex is tried first because the decimal pattern would read a hex literal as just 0. A hex
        // value too large for Long makes Long.decode throw; that becomes null, and the function
        // returns null without trying the other forms.
        Regex("""$name\s*=\s*(0x[0-9A-Fa-f]+)L?""").find(content)?.let {
            return runCatching { java.lang.Long.decode(it.groupValues[1]) }.getOrNull()
        }
        // This is the decimal fallback; an optional L suffix is left out of the capture.
        Regex("""$name\s*=\s*(-?\d+)L?""").find(content)?.let {
            it.groupValues[1].toLongOrNull()?.let { value -> return value }
        }
        // Long.decode accepts decimal, hex and a leading minus, so a constant written as 0x10L
        // resolves to "0x10" and then to 16.
        return extractReference(content, name)?.let { resolveConstPrimitive(source, it) }
            ?.removeSuffix("L")
            ?.let { runCatching { java.lang.Long.decode(it) }.getOrNull() }
    }

    private fun extractBooleanParam(content: String, name: String, source: String = content): Boolean? {
        // Only the bare keywords match, so the strict conversion always succeeds here.
        Regex("""$name\s*=\s*(true|false)""").find(content)?.let {
            return it.groupValues[1].toBooleanStrictOrNull()
        }
        // A constant resolves through its initializer text, which must be exactly true or false.
        return extractReference(content, name)?.let { resolveConstPrimitive(source, it) }
            ?.toBooleanStrictOrNull()
    }

    /**
     * Returns the identifier an argument is set to, or null for literals and for true, false and
     * null. collectDiagnostics uses this to decide whether an argument refers to a constant at
     * all: step = STEP gives "STEP", while step = 2 gives null.
     */
    private fun extractReference(content: String, name: String): String? {
        val match = Regex("""$name\s*=\s*([A-Za-z_][A-Za-z0-9_.]*)\b""").find(content)
            ?: return null
        val value = match.groupValues[1]
        return value.takeIf { it !in setOf("true", "false", "null") }
    }

    /**
     * Only the last segment of a qualified reference is searched for. The capture is the first
     * token after "=", ending at whitespace, a comma, a semicolon or a ')', so const val STEP: Int
     * = 5 gives "5". The optional type part accepts generic and nullable type names.
     */
    private fun resolveConstPrimitive(source: String, reference: String): String? {
        val name = reference.substringAfterLast('.')
        val regex = Regex("""(?:(?:private|internal|protected|public)\s+)?const\s+val\s+$name\s*(?::\s*[A-Za-z0-9_.<>?]+\s*)?=\s*([^\s,;)]+)""")
        return regex.find(source)?.groupValues?.get(1)
    }

    /**
     * Builds diagnostics for every occurrence of six annotations, not just the first, by rerunning
     * the same typed extractors the parsers use. Only arguments set to an identifier can be
     * reported; literals and missing arguments never are. IntParam min and max, enum options,
     * ports and output folders are not checked.
     */
    private fun collectDiagnostics(source: String): List<WorkerPluginSourceParseDiagnostic> {
        val diagnostics = mutableListOf<WorkerPluginSourceParseDiagnostic>()

        fun check(
            annotation: String,
            stringParameters: List<String> = emptyList(),
            intParameters: List<String> = emptyList(),
            floatParameters: List<String> = emptyList(),
            booleanParameters: List<String> = emptyList(),
            longParameters: List<String> = emptyList()
        ) {
            // Each occurrence is checked on its own, and identical findings from different
            // occurrences are merged at the end.
            for (match in Regex("""@$annotation\b""").findAll(source)) {
                val content = extractAnnotationContent(source, match.range.first) ?: continue
                stringParameters.forEach { name ->
                    reportUnresolved(
                        diagnostics,
                        content,
                        annotation,
                        name,
                        resolved = extractStringParam(content, name, source) != null
                    )
                }
                intParameters.forEach { name ->
                    reportUnresolved(
                        diagnostics,
                        content,
                        annotation,
                        name,
                        resolved = extractIntParam(content, name, source) != null
                    )
                }
                floatParameters.forEach { name ->
                    reportUnresolved(
                        diagnostics,
                        content,
                        annotation,
                        name,
                        resolved = extractFloatParam(content, name, source) != null
                    )
                }
                booleanParameters.forEach { name ->
                    reportUnresolved(
                        diagnostics,
                        content,
                        annotation,
                        name,
                        resolved = extractBooleanParam(content, name, source) != null
                    )
                }
                longParameters.forEach { name ->
                    reportUnresolved(
                        diagnostics,
                        content,
                        annotation,
                        name,
                        resolved = extractLongParam(content, name, source) != null
                    )
                }
            }
        }

        // Each list names the arguments to check and which typed extractor decides whether they
        // resolve. An argument that is not listed is never reported.
        check(
            annotation = "WorkerPlugin",
            stringParameters = listOf("id", "name", "description", "icon", "category"),
            booleanParameters = listOf("usesDatastore"),
            longParameters = listOf("color")
        )
        check(
            annotation = "StringParam",
            stringParameters = listOf("name", "description", "defaultValue", "placeholder"),
            booleanParameters = listOf("multiline", "password", "required")
        )
        check(
            annotation = "IntParam",
            intParameters = listOf("defaultValue", "step")
        )
        check(
            annotation = "FloatParam",
            floatParameters = listOf("defaultValue", "min", "max", "step"),
            intParameters = listOf("decimals")
        )
        check(
            annotation = "BooleanParam",
            booleanParameters = listOf("defaultValue")
        )
        check(
            annotation = "EnumParam",
            stringParameters = listOf("name", "description", "defaultValue")
        )

        // Entries collapse on code, annotation, parameter and expression. The same unresolved
        // constant used as the description of three @StringParam annotations yields one entry,
        // while its use as both name and description yields two.
        return diagnostics
            .distinctBy { listOf(it.code, it.annotation, it.parameter, it.expression) }
    }

    private fun reportUnresolved(
        diagnostics: MutableList<WorkerPluginSourceParseDiagnostic>,
        content: String,
        annotation: String,
        parameter: String,
        resolved: Boolean
    ) {
        // With no reference there is no diagnostic, so a literal or missing argument returns here
        // even if reading it failed.
        val expression = extractReference(content, parameter) ?: return
        // Only a reference the typed extractor could not turn into a value is reported.
        // defaultValue = LIMIT with no const val LIMIT in the source gives a diagnostic; with
        // const val LIMIT = 3 present, it gives none.
        if (!resolved) {
            diagnostics += WorkerPluginSourceParseDiagnostic(
                code = "UNRESOLVED_ANNOTATION_CONSTANT",
                annotation = annotation,
                parameter = parameter,
                expression = expression,
                message = "@$annotation $parameter references '$expression', which the source preview cannot resolve. Build the worker for authoritative reflected metadata."
            )
        }
    }

    /**
     * Accepts both the bracket array literal and arrayOf(...), trying the bracket form first. Only
     * the text between double quotes is collected, without unescaping, so identifiers and
     * constants inside the array are ignored. A missing argument gives an empty list.
     */
    private fun extractStringArrayParam(content: String, name: String): List<String> {
        val arrayBody = Regex("""$name\s*=\s*\[([\s\S]*?)\]""").find(content)?.groupValues?.get(1)
            ?: Regex("""$name\s*=\s*arrayOf\s*\(([\s\S]*?)\)""").find(content)?.groupValues?.get(1)
            ?: return emptyList()
        return Regex(""""([^"]*?)"""").findAll(arrayBody)
            .map { it.groupValues[1] }
            .toList()
    }

    /**
     * Reads the bare constant name, dropping one qualifier such as ArtifactKind., and looks it up
     * case-sensitively in T. An absent argument, or a name that is not a constant of T, yields the
     * default. reified lets enumValueOf know T at run time.
     */
    private inline fun <reified T : Enum<T>> extractEnumParam(content: String, name: String, default: T): T {
        val value = Regex("""$name\s*=\s*(?:\w+\.)?(\w+)""").find(content)?.groupValues?.get(1)
            ?: return default
        return try {
            enumValueOf<T>(value)
        } catch (_: IllegalArgumentException) {
            default
        }
    }

    /**
     * Every word in the array body is tried as a constant of T, with an optional qualifier
     * dropped, and words that are not constants are left out. [InputSourceKind.USER_FILE,
     * InputSourceKind.WORKER_OUTPUT] gives USER_FILE and WORKER_OUTPUT.
     */
    private inline fun <reified T : Enum<T>> extractEnumArrayParam(content: String, name: String): List<T> {
        val arrayBody = Regex("""$name\s*=\s*\[([\s\S]*?)\]""").find(content)?.groupValues?.get(1)
            ?: Regex("""$name\s*=\s*arrayOf\s*\(([\s\S]*?)\)""").find(content)?.groupValues?.get(1)
            ?: return emptyList()
        return Regex("""(?:\w+\.)?(\w+)""").findAll(arrayBody).mapNotNull {
            try { enumValueOf<T>(it.groupValues[1]) } catch (_: IllegalArgumentException) { null }
        }.toList()
    }

    /**
     * Blank entries are dropped after trimming. If nothing is left, including when the argument is
     * absent, the list becomes the single ArtifactFormat.any() entry, so the result is never
     * empty.
     */
    private fun parseFormatList(values: List<String>): List<ArtifactFormat> = values
        .map(String::trim)
        .filter(String::isNotEmpty)
        .map(::ArtifactFormat)
        .ifEmpty { listOf(ArtifactFormat.any()) }

    /**
     * Used when an input port's allowedSources argument yields no recognised source.
     */
    private fun defaultInputSources(): Set<InputSourceKind> = setOf(
        InputSourceKind.USER_FILE,
        InputSourceKind.USER_FOLDER,
        InputSourceKind.WORKER_OUTPUT,
        InputSourceKind.PINNED_ARTIFACT
    )
}
