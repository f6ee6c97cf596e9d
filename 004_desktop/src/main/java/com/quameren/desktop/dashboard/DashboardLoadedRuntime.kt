/*
 * Holds a dashboard view class loaded from a plugin jar and applies stored setting strings to new
 * instances of it as typed values. createView builds the view through its no-argument constructor
 * and reads each manifest parameter's value from the store. It passes each non-null value to
 * applySetting, which parses the string by its declared type and invokes a matching public setter
 * by reflection. close releases the plugin class loader and deletes the temporary jar, if there is
 * one.
 */
package com.quameren.desktop.dashboard

import com.quameren.dashboard.sdk.DashboardView
import com.quameren.desktop.workerplugins.loader.PluginClassLoader
import java.io.Closeable
import java.io.File
import java.lang.reflect.Method
import java.nio.file.Files

data class DashboardLoadedRuntime internal constructor(
    val manifest: DashboardTrustedManifest,
    private val entryClass: Class<out DashboardView>,
    private val classLoader: PluginClassLoader,
    private val temporaryJar: File?,
    private val settings: DashboardStore,
) : Closeable {
    fun createView(validateRequired: Boolean = true): DashboardView {
        return entryClass.getDeclaredConstructor().newInstance().also { view ->
            manifest.parameters.forEach { parameter ->
                val value = settings.settingValue(parameter.propertyName, manifest)
                // Missing values are rejected only when validateRequired is true. A blank but
                // non-null value still reaches applySetting, where, for example, "" fails an int
                // parse.
                if (validateRequired && parameter.required && value.isNullOrBlank()) {
                    error("Dashboard setting '${parameter.displayName}' is required.")
                }
                value?.let { applySetting(view, parameter, it) }
            }
        }
    }

    override fun close() {
        // Each cleanup step is wrapped separately, so a failing loader close does not prevent the
        // jar deletion, and close does not throw.
        runCatching { classLoader.close() }
        temporaryJar?.let { file -> runCatching { Files.deleteIfExists(file.toPath()) } }
    }

    private fun applySetting(view: DashboardView, declaration: DashboardParameterDeclaration, value: String) {
        val setter = declaration.propertyName.findSetter(view.javaClass)
            ?: error("Dashboard parameter '${declaration.propertyName}' has no public mutable property.")
        val accepted = setter.parameterTypes.single()
        val parsed = when (declaration.type) {
            "string" -> value
            "int" -> value.toIntOrNull()
                ?: error("Dashboard setting '${declaration.displayName}' must be an integer.")
            "float" -> value.toFloatOrNull()
                ?: error("Dashboard setting '${declaration.displayName}' must be a number.")
            "boolean" -> value.toBooleanStrictOrNull()
                ?: error("Dashboard setting '${declaration.displayName}' must be true or false.")
            "enum" -> if (declaration.options.contains(value)) {
                value
            } else {
                error("Dashboard setting '${declaration.displayName}' must be one of: ${declaration.options.joinToString()}.")
            }
            "list" -> value.lines().map { it.trim() }.filter { it.isNotEmpty() }
            else -> error("Unsupported dashboard setting type '${declaration.type}'.")
        }
        // Parsing yields boxed values, so a primitive setter such as setCount(int) fails
        // isAssignableFrom for Integer and is accepted through isCompatibleType instead.
        require(accepted.isAssignableFrom(parsed.javaClass) || accepted.isCompatibleType(parsed.javaClass)) {
            "Dashboard setting '${declaration.propertyName}' type does not match its declared ${declaration.type} type."
        }
        setter.invoke(view, parsed)
    }

    private fun String.findSetter(type: Class<*>): Method? {
        // For example, "refreshRate" becomes "setRefreshRate". Only public methods, including
        // inherited ones, are searched. The result is null when there is no match or when several
        // one-argument overloads match.
        val name = "set" + replaceFirstChar { character -> character.uppercaseChar() }
        return type.methods.singleOrNull { method ->
            method.name == name && method.parameterCount == 1
        }
    }

    // Primitive setter parameters accept their boxed values.
    private fun Class<*>.isCompatibleType(other: Class<*>): Boolean {
        return this == Int::class.javaPrimitiveType && other == Int::class.javaObjectType ||
            this == Float::class.javaPrimitiveType && other == Float::class.javaObjectType ||
            this == Boolean::class.javaPrimitiveType && other == Boolean::class.javaObjectType
    }
}
