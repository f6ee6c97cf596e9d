/*
 * Checks and loads an exchanged automation plan: parse unwraps a JSON envelope, checks its format,
 * version and digest, and returns an AutomationPlan only when validate reports no errors. validate
 * first walks the plan against a bundled JSON schema through checkSchema, then applies checks a
 * schema cannot express: canonical size, absolute paths and credential text in string values,
 * unique step IDs and data names, step dependency cycles, and the schedule timezone. Every issue
 * goes through addIssue, which caps the list at MAX_ISSUES. canonicalize and digest give the form
 * that the envelope's sha256 must match, so re-indenting or reordering keys in a file does not
 * change its digest.
 */
package com.quameren.desktop.handoff

import java.math.BigDecimal
import java.security.MessageDigest
import java.time.ZoneId
import java.util.HexFormat
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

object PlanValidator {
    /**
     * Applies both to the raw file text in parse and to the canonical plan in validate.
     */
    private const val MAX_PLAN_BYTES = 128 * 1024
    /**
     * Depth of brackets outside strings, checked on the raw text before it is parsed.
     */
    private const val MAX_NESTING_DEPTH = 24
    /**
     * Issues past this count are dropped silently, so a very broken plan reports only its first 32
     * problems.
     */
    private const val MAX_ISSUES = 32

    /**
     * Read once when the object initializes; if the resource is absent, the exception comes out of
     * that initialization, so the first use of PlanValidator fails.
     */
    private val schema: JsonObject = run {
        val stream = PlanValidator::class.java.getResourceAsStream("/ipekplan.schema.json")
            ?: throw IllegalArgumentException("Automation plan schema is missing.")
        Json.parseToJsonElement(stream.bufferedReader().use(java.io.BufferedReader::readText)).jsonObject
    }
    /**
     * Flags absolute paths under common Unix and macOS roots, Windows drive letters and UNC
     * prefixes, but only at the start of the text or after whitespace.
     */
    private val localPathRegex = Regex("(?:^|\\s)(?:/(?:Users|home|private|tmp|var|etc|Volumes)/|[A-Za-z]:[\\\\/]|\\\\\\\\)")
    /**
     * Flags bearer tokens, sk- style keys of 16 or more characters, and PEM private key headers.
     */
    private val credentialRegex = Regex("(?:Bearer\\s+[A-Za-z0-9._~+/-]{16,}|\\bsk-[A-Za-z0-9_-]{16,}|-----BEGIN (?:RSA |EC |OPENSSH )?PRIVATE KEY-----)")
    /**
     * Accepts UTC or an Area/Location name, so "EST" fails here because it has no slash; ZoneId.of
     * is still checked afterwards.
     */
    private val timezoneRegex = Regex("^(UTC|[A-Za-z_+-]+(?:/[A-Za-z0-9_+.-]+)+)$")

    fun parse(content: String): AutomationPlan {
        // The limit is counted in UTF-8 bytes, not characters.
        require(content.encodeToByteArray().size <= MAX_PLAN_BYTES) { "Plan file exceeds 128 KiB." }
        require(content.countNestingDepth() <= MAX_NESTING_DEPTH) { "Plan nesting exceeds the supported limit." }
        val envelope = runCatching { Json.parseToJsonElement(content).jsonObject }
            .getOrElse { throw IllegalArgumentException("Invalid plan JSON.") }
        // The key set must be exactly these four, so any extra or missing envelope field is
        // rejected.
        require(envelope.keys == setOf("format", "version", "plan", "sha256")) { "Unsupported plan envelope." }
        // Equality with JsonPrimitive(1) also compares the literal text, so a version written as
        // 1.0 is rejected.
        require(
            envelope["format"] == JsonPrimitive("ipekplan") &&
                envelope["version"] == JsonPrimitive(1),
        ) { "Unsupported plan format or version." }
        val plan = envelope["plan"] as? JsonObject ?: throw IllegalArgumentException("Plan requirements must be an object.")
        val validation = validate(plan)
        // All errors are joined into one exception message, one "path: code" per line; warnings
        // are not surfaced here.
        require(validation.isValid) { validation.errors.joinToString("\n") { "${it.path}: ${it.code}" } }
        // A non-string sha256 becomes null and cannot match. The digest is lowercase hex, so an
        // uppercase value fails.
        val expectedDigest = (envelope["sha256"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content
        require(expectedDigest == digest(plan)) { "Plan content does not match its digest." }
        // The require above already proved the digest equal to a non-null hash, so the assertion
        // holds.
        return AutomationPlan(plan, expectedDigest!!)
    }

    fun validate(plan: JsonElement): PlanValidation {
        val errors = mutableListOf<PlanIssue>()
        val warnings = mutableListOf<String>()
        checkSchema(schema, plan, "", errors)
        // Later checks read fields the schema requires, so they run only after the schema passes.
        if (errors.isNotEmpty()) return PlanValidation(errors.take(MAX_ISSUES), warnings)
        // Repeated here because validate can be called without parse, and canonical size can
        // differ from the raw file size.
        if (canonicalize(plan).encodeToByteArray().size > MAX_PLAN_BYTES) {
            addIssue(errors, "/", "too_large", "Plan exceeds 128 KiB.")
            return PlanValidation(errors, warnings)
        }

        val root = plan.jsonObject
        scanStrings(errors, root, "")
        val steps = root.getObjectList("steps")
        // associateBy keeps the last step per ID. Steps a, a, b give a map of size 2, which
        // triggers duplicate_id.
        val stepsById = steps.associateBy { it.getString("id") }
        if (steps.size != stepsById.size) addIssue(errors, "/steps", "duplicate_id", "Step IDs must be unique.")
        val visiting = linkedSetOf<String>()
        val visited = linkedSetOf<String>()
        // Depth-first search: an ID still in visiting is on the current path, so meeting it again
        // means a cycle. With a→b→a, visiting b finds a in visiting.
        fun visit(id: String) {
            if (id in visiting) return addIssue(errors, "/steps", "cycle", "Steps must not form a dependency cycle.")
            // Finished steps are skipped, so each step's dependencies are walked once.
            if (id in visited) return
            visiting += id
            stepsById.getValue(id).getStringList("dependsOn").forEach { dependency ->
                if (!stepsById.containsKey(dependency)) {
                    addIssue(errors, "/steps", "missing_dependency", "A dependency refers to an unknown step.")
                } else {
                    visit(dependency)
                }
            }
            // Moving the ID from visiting to visited only after its dependencies finish keeps
            // shared dependencies from being reported as cycles.
            visiting -= id
            visited += id
        }
        stepsById.keys.forEach(::visit)

        val dataNames = root.getObjectList("data").map { it.getString("name") }
        if (dataNames.toSet().size != dataNames.size) {
            addIssue(errors, "/data", "duplicate_id", "Data entity names must be unique.")
        }

        val schedule = root["schedule"] as? JsonObject
        if (schedule != null) {
            val timezone = schedule.getString("timezone")
            when {
                // A blank timezone is a warning, not an error, so the plan still imports.
                timezone.isBlank() -> warnings += "Choose a timezone locally before scheduling."
                !timezone.matches(timezoneRegex) || runCatching { ZoneId.of(timezone) }.isFailure ->
                    addIssue(errors, "/schedule/timezone", "timezone", "Use a supported IANA timezone or UTC.")
            }
            if (schedule.getStringList("dailyTimes").isEmpty()) {
                warnings += "Choose daily run times locally before scheduling."
            }
            warnings += "Scheduling requires Ipek running and the computer awake. Import does not enable a schedule."
        }
        warnings += "This is a checked requirements plan. Workers, graph, dashboard and live results require local implementation and a pilot."
        return PlanValidation(errors, warnings)
    }

    // Sorted keys and normalized numbers, so the digest does not depend on formatting.
    fun canonicalize(element: JsonElement): String = when (element) {
        is JsonObject -> element.keys.sorted().joinToString(separator = ",", prefix = "{", postfix = "}") {
            "${JsonPrimitive(it)}:${canonicalize(element.getValue(it))}"
        }
        is JsonArray -> element.joinToString(separator = ",", prefix = "[", postfix = "]") { canonicalize(it) }
        is JsonPrimitive -> if (element.isString || element == JsonNull || element.booleanOrNull != null) {
            // Strings are quoted and escaped by JsonPrimitive.toString; booleans and null print as
            // literals.
            element.toString()
        } else {
            // Both 1.0 and 1 become "1", and 1.50 becomes "1.5", so equal numbers give the same
            // digest.
            BigDecimal(element.content).stripTrailingZeros().toPlainString()
        }
    }

    fun digest(element: JsonElement): String = sha256Hex(canonicalize(element))

    /**
     * Encodes the UTF-8 bytes and returns 64 lowercase hex characters.
     */
    fun sha256Hex(text: String): String = HexFormat.of()
        .formatHex(MessageDigest.getInstance("SHA-256").digest(text.encodeToByteArray()))

    // Counts bracket nesting outside string literals, stopping early once the limit is passed.
    private fun String.countNestingDepth(): Int {
        var depth = 0
        var maxDepth = 0
        var inString = false
        var escaped = false
        for (character in this) {
            if (inString) {
                when {
                    // The character after a backslash is skipped, so an escaped quote does not
                    // close the string.
                    escaped -> escaped = false
                    character == '\\' -> escaped = true
                    character == '"' -> inString = false
                }
            } else when (character) {
                '"' -> inString = true
                '{', '[' -> {
                    depth += 1
                    maxDepth = maxOf(maxDepth, depth)
                    // Returning at once saves scanning the rest of a very deep input.
                    if (maxDepth > MAX_NESTING_DEPTH) return maxDepth
                }
                '}', ']' -> depth -= 1
            }
        }
        return maxDepth
    }

    private fun checkSchema(rule: JsonObject, value: JsonElement, path: String, errors: MutableList<PlanIssue>) {
        val supported = setOf(
            "\$schema", "\$id", "title", "description", "type", "properties", "required",
            "additionalProperties", "items", "minItems", "maxItems", "minLength", "maxLength",
            "pattern", "uniqueItems", "enum", "minimum", "maximum",
        )
        // Unknown keywords indicate a schema this checker cannot enforce, so it throws instead of
        // reporting a plan issue.
        require(rule.keys.all(supported::contains)) { "Unsupported keyword in automation plan schema." }
        val primitive = value as? JsonPrimitive
        val number = primitive
            ?.takeIf { !it.isString && it != JsonNull && it.booleanOrNull == null }
            ?.content
            ?.toBigDecimalOrNull()
        val expectedType = (rule["type"] as? JsonPrimitive)?.content
        val typeMatches = when (expectedType) {
            null -> true
            "object" -> value is JsonObject
            "array" -> value is JsonArray
            "string" -> primitive?.isString == true
            "integer" -> number != null && number.stripTrailingZeros().scale() <= 0
            "number" -> number != null
            "boolean" -> primitive?.booleanOrNull != null && !primitive.isString
            else -> throw IllegalStateException("Unsupported schema type.")
        }
        // On a type mismatch, enum and nested rules are skipped, since they assume the expected
        // type.
        if (!typeMatches) return addSchemaIssue(errors, path, "Expected $expectedType.")
        (rule["enum"] as? JsonArray)?.let { choices ->
            if (value !in choices) addSchemaIssue(errors, path, "Value is outside the supported choices.")
        }

        when (value) {
            is JsonObject -> {
                val properties = rule["properties"] as? JsonObject ?: JsonObject(emptyMap())
                val required = rule["required"] as? JsonArray ?: JsonArray(emptyList())
                required.forEach { field ->
                    val name = field.jsonPrimitive.content
                    // Missing fields are reported at the parent object's path, not at the field's
                    // own path.
                    if (!value.containsKey(name)) addSchemaIssue(errors, path, "Missing required field: $name")
                }
                value.forEach { (name, child) ->
                    val propertyRule = properties[name] as? JsonObject
                    // Fields with no property rule are accepted unchecked unless
                    // additionalProperties is literally false.
                    if (propertyRule != null) checkSchema(propertyRule, child, "$path/$name", errors)
                    else if (rule["additionalProperties"] == JsonPrimitive(false)) {
                        addSchemaIssue(errors, path, "Unexpected field: $name")
                    }
                }
            }
            is JsonArray -> {
                (rule["minItems"] as? JsonPrimitive)?.let {
                    if (value.size < it.int) addSchemaIssue(errors, path, "Too few items.")
                }
                (rule["maxItems"] as? JsonPrimitive)?.let {
                    if (value.size > it.int) addSchemaIssue(errors, path, "Too many items.")
                }
                // Uniqueness uses JsonElement equality, so 1 and 1.0 count as different items.
                if (rule["uniqueItems"] == JsonPrimitive(true) && value.toSet().size != value.size) {
                    addSchemaIssue(errors, path, "Items must be unique.")
                }
                (rule["items"] as? JsonObject)?.let { itemRule ->
                    value.forEachIndexed { index, child -> checkSchema(itemRule, child, "$path/$index", errors) }
                }
            }
            is JsonPrimitive -> if (value.isString) {
                // Length counts code points, so a character outside the Basic Multilingual Plane
                // counts as 1, not 2.
                val textLength = value.content.codePointCount(0, value.content.length)
                (rule["minLength"] as? JsonPrimitive)?.let {
                    if (textLength < it.int) addSchemaIssue(errors, path, "Text is too short.")
                }
                (rule["maxLength"] as? JsonPrimitive)?.let {
                    if (textLength > it.int) addSchemaIssue(errors, path, "Text is too long.")
                }
                val pattern = (rule["pattern"] as? JsonPrimitive)?.content
                if (pattern != null) {
                    // Regex.matches already needs the whole string to match; anchors are still
                    // required of every pattern.
                    require(pattern.startsWith("^") && pattern.endsWith("$")) {
                        "Only anchored patterns are supported in the plan schema."
                    }
                    if (!Regex(pattern).matches(value.content)) {
                        addSchemaIssue(errors, path, "Text does not match the required format.")
                    }
                }
            } else if (number != null) {
                (rule["minimum"] as? JsonPrimitive)?.content?.let { minimum ->
                    if (number < BigDecimal(minimum)) addSchemaIssue(errors, path, "Number is below the minimum.")
                }
                (rule["maximum"] as? JsonPrimitive)?.content?.let { maximum ->
                    if (number > BigDecimal(maximum)) addSchemaIssue(errors, path, "Number exceeds the maximum.")
                }
            }
        }
    }

    /**
     * Only string values are scanned; object keys are not. Paths follow JSON Pointer style, such
     * as /steps/0/id.
     */
    private fun scanStrings(errors: MutableList<PlanIssue>, value: JsonElement, path: String) {
        when (value) {
            is JsonObject -> value.forEach { (name, child) -> scanStrings(errors, child, "$path/$name") }
            is JsonArray -> value.forEachIndexed { index, child -> scanStrings(errors, child, "$path/$index") }
            is JsonPrimitive -> if (value.isString) {
                if (value.content.contains(localPathRegex)) {
                    addIssue(errors, path, "local_path", "Choose local paths after import; do not transport absolute paths.")
                }
                if (value.content.contains(credentialRegex)) {
                    addIssue(errors, path, "credential_literal", "Remove credential values; configure access locally.")
                }
            }
        }
    }

    private fun addIssue(errors: MutableList<PlanIssue>, path: String, code: String, message: String) {
        // A blank path, as for the root of the schema walk, is stored as "/".
        if (errors.size < MAX_ISSUES) errors += PlanIssue(path.ifBlank { "/" }, code, message)
    }

    private fun addSchemaIssue(errors: MutableList<PlanIssue>, path: String, message: String) {
        addIssue(errors, path, "schema", message)
    }
}
