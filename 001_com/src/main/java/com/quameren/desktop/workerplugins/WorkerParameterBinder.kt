package com.quameren.desktop.workerplugins

import com.quameren.workerplugin.sdk.WorkerExecutor
import java.util.concurrent.ConcurrentHashMap
import kotlin.reflect.KClass
import kotlin.reflect.KMutableProperty1
import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

/**
 * Applies configured worker parameter values onto a worker's configurable properties by matching them
 * by name.
 *
 * A value that cannot be applied (no matching property, an unknown enum constant, or a value of an
 * unexpected shape) leaves the property at its declared default. Everything that was skipped is reported
 * back as a [ParameterBindingIssue].
 */
internal object WorkerParameterBinder {

    // --- issue codes -------------------------------------------------------------------------------
    // Machine-readable codes carried by each ParameterBindingIssue.
    const val EnumValueUnknown = "enum_value_unknown"
    const val ValueNotApplied = "value_not_applied"
    const val UnknownParameter = "unknown_parameter"

    // The mutable-property view of each worker class, computed once per class.
    private val mutablePropertyCache = ConcurrentHashMap<Class<*>, List<KMutableProperty1<Any, Any?>>>()

    /** Caps value text echoed into an issue message. */
    private const val MaxShownValueChars = 80

    /**
     * Sets each configured [values] entry onto the matching property of [executor]. Returns the entries
     * that could not be applied.
     */
    fun bind(executor: WorkerExecutor, values: Map<String, Any>): List<ParameterBindingIssue> =
        resolve(executor::class, values) { property, converted -> property.set(executor, converted) }

    /**
     * Checks [values] against the properties of [kClass] without touching an instance, returning the
     * issues found.
     */
    fun check(kClass: KClass<out WorkerExecutor>, values: Map<String, Any>): List<ParameterBindingIssue> =
        resolve(kClass, values) { _, _ -> }

    /**
     * Matches [values] to [kClass]'s mutable properties, calls [apply] for each value that converts
     * cleanly, and returns an issue for every entry that could not be applied.
     */
    private fun resolve(
        kClass: KClass<out WorkerExecutor>,
        values: Map<String, Any>,
        apply: (KMutableProperty1<Any, Any?>, Any?) -> Unit,
    ): List<ParameterBindingIssue> {
        val properties = mutablePropertiesOf(kClass)
        val issues = mutableListOf<ParameterBindingIssue>()

        // Only mutable properties count as known, so a value configured for a read-only property
        // is reported as an unknown parameter.
        val knownNames = properties.mapTo(HashSet()) { it.name }
        // Sorted so unknown-parameter issues come out in the same order whatever the map's
        // iteration order.
        for (name in values.keys.filterNot { it in knownNames }.sorted()) {
            issues += ParameterBindingIssue(
                name,
                UnknownParameter,
                "Parameter '$name' is configured but the worker has no property with that name; it is ignored.",
                false,
            )
        }

        for (property in properties) {
            // A property with no configured entry is skipped and keeps its declared default.
            val raw = values[property.name] ?: continue
            when (val conversion = convert(property, raw)) {
                is Conversion.Value -> try {
                    // A rejected write is reported and the remaining properties are still bound;
                    // in check the write is a no-op and cannot fail.
                    apply(property, conversion.value)
                } catch (error: Exception) {
                    issues += notApplied(property.name, raw, error.message ?: error::class.simpleName.orEmpty())
                }
                is Conversion.Issue -> issues += conversion.issue
            }
        }
        return issues
    }

    /** Converts [raw] to [property]'s declared type, or returns the issue explaining why it cannot be. */
    private fun convert(property: KMutableProperty1<Any, Any?>, raw: Any): Conversion {
        val name = property.name
        return when (val target = property.returnType.classifier as? KClass<*>) {
            // Any value converts to String through toString, so a String property never produces
            // an issue.
            String::class -> Conversion.Value(raw.toString())
            // Other numbers are narrowed with toInt, so 3.9 binds as 3. Strings are trimmed before
            // parsing, so " 42 " binds as 42.
            Int::class -> convertParsed(name, raw, (raw as? Int) ?: (raw as? Number)?.toInt() ?: (raw as? String)?.trim()?.toIntOrNull(), "a whole number")
            Long::class -> convertParsed(name, raw, (raw as? Long) ?: (raw as? Number)?.toLong() ?: (raw as? String)?.trim()?.toLongOrNull(), "a whole number")
            Float::class -> convertParsed(name, raw, (raw as? Float) ?: (raw as? Number)?.toFloat() ?: (raw as? String)?.trim()?.toFloatOrNull(), "a number")
            Double::class -> convertParsed(name, raw, (raw as? Double) ?: (raw as? Number)?.toDouble() ?: (raw as? String)?.trim()?.toDoubleOrNull(), "a number")
            // Strings are lowercased before the strict parse, so "TRUE" is accepted while "yes",
            // "1" and any number are rejected.
            Boolean::class -> convertParsed(name, raw, (raw as? Boolean) ?: (raw as? String)?.trim()?.lowercase()?.toBooleanStrictOrNull(), "true or false")
            else -> {
                val enumType = target?.java?.takeIf { it.isEnum }
                // Types other than the ones listed and enums get the raw value unchanged. A
                // mismatch shows up only when bind's setter throws, never in check.
                if (enumType != null) convertEnum(name, enumType, raw) else Conversion.Value(raw)
            }
        }
    }

    /** Wraps a parsed [parsed] value, or builds the not-applied issue when parsing [raw] failed. */
    private fun convertParsed(name: String, raw: Any, parsed: Any?, expected: String): Conversion =
        if (parsed != null) Conversion.Value(parsed) else Conversion.Issue(notApplied(name, raw, "expected $expected"))

    /** Resolves [raw] to a constant of [enumType] by enum name, falling back to the enum's toString form. */
    private fun convertEnum(name: String, enumType: Class<*>, raw: Any): Conversion {
        // A value that is already a constant of this enum is used as is.
        if (enumType.isInstance(raw)) return Conversion.Value(raw)

        // Falls back to an empty list if the class has no enum constants.
        val constants = enumType.enumConstants.orEmpty().filterIsInstance<Enum<*>>()
        val text = raw.toString().trim()
        // Exact enum name first, then an exact toString match. A case-insensitive name match is used
        // only when exactly one constant fits, and is ignored otherwise.
        val match = constants.firstOrNull { it.name == text }
            ?: constants.firstOrNull { it.toString() == text }
            ?: constants.singleOrNull { it.name.equals(text, ignoreCase = true) }
        return if (match != null) {
            Conversion.Value(match)
        } else {
            Conversion.Issue(
                ParameterBindingIssue(
                    name,
                    EnumValueUnknown,
                    "Parameter '$name' is set to '${text.take(MaxShownValueChars)}', which is not one of its " +
                        "allowed values: ${constants.joinToString(", ") { it.name }}.",
                    true,
                ),
            )
        }
    }

    /** The issue for a value that could not be applied onto its property (wrong shape or rejected write). */
    private fun notApplied(name: String, raw: Any, reason: String): ParameterBindingIssue =
        ParameterBindingIssue(
            name,
            ValueNotApplied,
            "Parameter '$name' value '${raw.toString().take(MaxShownValueChars)}' was not applied ($reason); " +
                "the worker's declared default is used.",
            false,
        )

    private fun mutablePropertiesOf(kClass: KClass<out WorkerExecutor>): List<KMutableProperty1<Any, Any?>> =
        mutablePropertyCache.getOrPut(kClass.java) {
            // Includes inherited properties. Accessibility is forced so that non-public setters
            // can be written.
            kClass.memberProperties.mapNotNull { property ->
                @Suppress("UNCHECKED_CAST")
                (property as? KMutableProperty1<Any, Any?>)?.apply { isAccessible = true }
            }
        }

    /** The result of converting one configured value: either the converted value or why it was skipped. */
    private sealed interface Conversion {
        data class Value(val value: Any?) : Conversion

        data class Issue(val issue: ParameterBindingIssue) : Conversion
    }
}
