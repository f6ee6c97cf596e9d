/*
 * Reads dependency declarations out of Gradle Kotlin script text and builds a fresh editable build
 * script from them. analyzeDependencies does the scanning, and the other two public functions call
 * it. It skips commented lines, collects quoted coordinates and libs. aliases, maps aliases
 * through a fixed catalog, and drops libraries the template already declares. editableBuildGradle
 * splices the remaining coordinates into a template and passes unmapped aliases on to the caller.
 */
package com.quameren.desktop.workerplugins.gradle

object WorkerBuildGradleSupport {
    /**
     * Matches implementation("group:name:version") with single or double quotes; group 1 is the
     * quoted text.
     */
    private val LiteralDependencyRegex =
        Regex("""implementation\s*\(\s*["']([^"']+)["']\s*\)""")
    /**
     * Group 1 is the alias after libs., which may contain dots, such as ktor.client.core.
     */
    private val AliasDependencyRegex =
        Regex("""implementation\s*\(\s*libs\.([A-Za-z0-9_.]+)\s*\)""")

    /**
     * Maps known `libs.` version catalog aliases to concrete Maven coordinates.
     */
    private val VersionCatalogCoordinates = mapOf(
        "kotlinx.serialization.json" to "org.jetbrains.kotlinx:kotlinx-serialization-json:1.7.3",
        "ktor.client.core" to "io.ktor:ktor-client-core:3.3.3",
        "ktor.client.cio" to "io.ktor:ktor-client-cio:3.3.3",
        "ktor.client.content.negotiation" to "io.ktor:ktor-client-content-negotiation:3.3.3",
        "ktor.serialization.kotlinx.json" to "io.ktor:ktor-serialization-kotlinx-json:3.3.3",
        "pdfbox" to "org.apache.pdfbox:pdfbox:3.0.3",
        "tess4j" to "net.sourceforge.tess4j:tess4j:5.13.0",
    )

    fun extractDependencies(source: String): List<String> =
        analyzeDependencies(source).coordinates

    fun analyzeDependencies(source: String): WorkerBuildDependencyAnalysis {
        // Only lines whose trimmed start is // are removed, so block comments and trailing
        // comments are still scanned.
        val activeSource = source.lineSequence()
            .filterNot { it.trimStart().startsWith("//") }
            .joinToString("\n")
        val literals = LiteralDependencyRegex.findAll(activeSource)
            .map { it.groupValues[1] }
            .toList()
        val aliases = AliasDependencyRegex.findAll(activeSource)
            .map { it.groupValues[1] }
            .toList()
        // Aliases missing from the catalog yield null and are skipped here; the next step reports
        // them instead.
        val resolvedAliases = aliases.mapNotNull(VersionCatalogCoordinates::get)
        // An alias that appears twice is reported once, with its libs. prefix, in sorted order.
        val unresolvedAliases = aliases
            .filterNot(VersionCatalogCoordinates::containsKey)
            .map { "libs.$it" }
            .distinct()
            .sorted()

        // Literals come first and distinct keeps the first occurrence, so libs.pdfbox plus the
        // same literal coordinate gives one entry.
        val coordinates = (literals + resolvedAliases)
            .filterNot(::isProvidedCoreDependency)
            .distinct()
        return WorkerBuildDependencyAnalysis(coordinates, unresolvedAliases)
    }

    fun editableBuildGradle(packageName: String, source: String): EditableWorkerBuildGradle {
        val analysis = analyzeDependencies(source)
        // With no coordinates the joined text is blank, so the placeholder becomes an empty string
        // and no header comment is added.
        val extraDependencies = analysis.coordinates
            .joinToString("\n    ") { "implementation(\"$it\")" }
            .takeIf(String::isNotBlank)
            ?.let { "// Worker-specific dependencies preserved from the installed package.\n    $it" }
            .orEmpty()

        // The group drops the package's last segment, so com.acme.worker gives com.acme; a name
        // without dots gives custom.
        return EditableWorkerBuildGradle(
            content = """
                plugins {
                    kotlin("jvm") version "2.2.21"
                    id("com.gradleup.shadow") version "8.3.5"
                    kotlin("plugin.serialization") version "2.2.21"
                }

                group = "${packageName.substringBeforeLast(".", "custom")}"
                version = "1.0.0"

                repositories {
                    mavenCentral()
                    google()
                }

                dependencies {
                    // Ipek injects the current Worker SDK JAR when this source is built.
                    implementation("org.jetbrains.kotlinx:kotlinx-serialization-json:1.7.3")
                    implementation("org.jetbrains.kotlinx:kotlinx-coroutines-core:1.10.2")
                    {{EXTRA_DEPENDENCIES}}
                }

                kotlin {
                    jvmToolchain(21)
                }
            """.trimIndent().replace("{{EXTRA_DEPENDENCIES}}", extraDependencies),
            unresolvedAliases = analysis.unresolvedAliases,
        )
    }

    /**
     * Drops any SDK coordinate and every kotlinx serialization or coroutines artifact, because the
     * template declares its own fixed versions.
     */
    private fun isProvidedCoreDependency(value: String): Boolean =
        value.contains("workerplugin-sdk") ||
            value.startsWith("org.jetbrains.kotlinx:kotlinx-serialization") ||
            value.startsWith("org.jetbrains.kotlinx:kotlinx-coroutines")
}
