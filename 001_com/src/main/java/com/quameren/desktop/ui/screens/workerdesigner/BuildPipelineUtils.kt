package com.quameren.desktop.ui.screens.workerdesigner

import com.quameren.desktop.workerplugins.gradle.WorkerBuildGradleSupport

/**
 * Parsing and template helpers for the worker plugin generate-and-build pipeline.
 */
object BuildPipelineUtils {

    /**
     * Extracts the `@WorkerPlugin(...)` annotation's named fields from a source file and reduces
     * them to exactly four strings (description, category, icon, color), whatever subset of named
     * arguments the annotation declares. Reads named fields by literal name, so declaration order
     * and presence/absence don't matter; missing fields come back empty.
     */
    fun parsePluginDescriptor(content: String): PluginDescriptor {
        // Lazy match ends at the first `)` followed by `@` or `class`, so a `)` inside a string
        // argument stays in the captured text. Only the first annotation counts; no match gives an
        // all-empty descriptor.
        val customAnnotationParams = Regex("@WorkerPlugin\\s*\\(([\\s\\S]*?)\\)\\s*(?:@|\\bclass\\b)")
            .find(content)?.groupValues?.get(1)
        if (customAnnotationParams == null) return PluginDescriptor()
        return PluginDescriptor(
            description = namedString(customAnnotationParams, "description"),
            category = namedString(customAnnotationParams, "category"),
            icon = namedString(customAnnotationParams, "icon"),
            color = namedLiteral(customAnnotationParams, "color"),
        )
    }

    /**
     * Extracts the package name and the plugin's concrete main-class name from source code.
     * Tries, in order: the explicit `@WorkerPlugin class <Name>` annotation, then any class
     * declaring `: WorkerExecutor`, then a literal `Plugin` fallback.
     */
    fun parsePluginClassInfo(content: String): Pair<String, String> {
        val packageName = Regex("^\\s*package\\s+([\\w.]+)", RegexOption.MULTILINE)
            .find(content)?.groupValues?.get(1) ?: ""
        // `[^)]*` rejects annotations whose arguments contain `)`. Those fall through to the `:
        // WorkerExecutor` pattern, then to "Plugin".
        val className = Regex("@WorkerPlugin\\s*\\([^)]*\\)\\s*class\\s+(\\w+)")
            .find(content)?.groupValues?.get(1)
            ?: Regex("class\\s+(\\w+)\\s*:\\s*WorkerExecutor")
                .find(content)?.groupValues?.get(1)
            ?: "Plugin"
        return Pair(packageName, className)
    }

    fun extractDependencies(source: String): List<String> =
        WorkerBuildGradleSupport.extractDependencies(source)

    /**
     * Generates the plugin's `build.gradle` content. `dependencySource` is the text scanned for
     * extra library coordinates; `sdkJarPath` is added as a compile-only dependency.
     */
    fun generateBuildGradle(
        pluginId: String,
        displayName: String,
        source: String,
        dependencySource: String,
        sdkJarPath: String,
        version: String,
    ): String {
        val (packageName, mainClass) = parsePluginClassInfo(source)
        // For example, "com.acme" with "CsvReader" gives "com.acme.CsvReader".
        val fullClassName = if (packageName.isNotEmpty()) "$packageName.$mainClass" else mainClass
        // Falls back to false when the source doesn't parse or declares no metadata.
        val usesDatastore = WorkerPluginCodeParser.parse(source)?.metadata?.usesDatastore ?: false

        val dependencies = extractDependencies(dependencySource)

        // Build dependency section for build.gradle
        val dependencyBlock = if (dependencies.isNotEmpty()) {
            // Add plugin-specific dependencies
            "\n    // Plugin-specific dependencies\n" + dependencies.joinToString("\n") { dep ->
                "    implementation(\"$dep\")"
            }
        } else {
            ""
        }
        // pluginId "com.acme.csv" gives group "com.acme" and jar base "ipek-worker-csv". Without a
        // dot, both substrings return the whole id.
        return """
plugins {
    kotlin("jvm") version "2.2.21"
    id("com.gradleup.shadow") version "8.3.5"
    kotlin("plugin.serialization") version "2.2.21"
}

group = "${pluginId.substringBeforeLast(".")}"
version = "$version"

repositories {
    mavenCentral()
    google()
}

dependencies {
    compileOnly(files("$sdkJarPath"))

    // Core dependencies
    implementation("org.jetbrains.kotlinx:kotlinx-serialization-json:1.7.3")
    implementation("org.jetbrains.kotlinx:kotlinx-coroutines-core:1.10.1")
$dependencyBlock
}

kotlin {
    jvmToolchain(21)
}

tasks.shadowJar {
    archiveBaseName.set("ipek-worker-${pluginId.substringAfterLast(".")}")
    archiveClassifier.set("")

    manifest {
        attributes(
            "WorkerPlugin-Class" to "$fullClassName",
            "WorkerPlugin-Id" to "$pluginId",
            "WorkerPlugin-Version" to "$version",
            "WorkerPlugin-Name" to "${displayName.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")}",
            "SDK-Version" to "3.4.0",
            // Pre-install disclosure: without this an installed package reads "unknown" rather
            // than its declared value, so the Project DB badge could never say anything
            // definite (docs/features/PROJECT_DATASTORE.md §15.4).
            "WorkerPlugin-UsesDatastore" to "$usesDatastore"
        )
    }
}

tasks.build {
    dependsOn(tasks.shadowJar)
}
        """.trimIndent()
    }

    /** Generates the next version string based on existing version (e.g., 1.0.0 -> 1.0.1). */
    fun getNextVersion(currentVersion: String?): String {
        if (currentVersion == null) return "1.0.0"

        return try {
            val parts = currentVersion.split(".")
            if (parts.size >= 3) {
                val major = parts[0].toIntOrNull() ?: 1
                val minor = parts[1].toIntOrNull() ?: 0
                val patch = parts[2].toIntOrNull() ?: 0
                "${major}.${minor}.${patch + 1}"
            } else {
                "1.0.1"
            }
        } catch (_: Exception) {
            "1.0.1"
        }
    }

    /**
     * `\b` stops "description" matching inside a longer name, and the group lets escaped quotes
     * remain inside the value. Only the first match is used.
     */
    private fun namedString(params: String, name: String): String =
        Regex("\\b$name\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(params)
            ?.groupValues?.get(1).orEmpty()
            .replace("\\\"", "\"")
            .replace("\\n", "\n")
            .replace("\\\\", "\\")
            .trim()

    /**
     * Keeps a hex or decimal literal as written, e.g. "0xFF4CAF50". A constant reference or
     * expression yields "".
     */
    private fun namedLiteral(params: String, name: String): String =
        Regex("\\b$name\\s*=\\s*(0[xX][0-9a-fA-F]+|[0-9]+)").find(params)
            ?.groupValues?.get(1).orEmpty()
            .trim()

    data class PluginDescriptor(
        val description: String = "",
        val category: String = "",
        val icon: String = "",
        val color: String = "",
    )
}
