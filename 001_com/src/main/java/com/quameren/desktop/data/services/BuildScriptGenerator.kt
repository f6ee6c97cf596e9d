/*
 * Builds the text of a Gradle Kotlin DSL script for a worker plugin. It derives the group, the
 * entry class name and the shadow jar name from the dotted plugin id, and puts them in the jar
 * manifest with the display name and datastore flag.
 */
package com.quameren.desktop.data.services

object BuildScriptGenerator {
    fun generate(pluginId: String, name: String, usesDatastore: Boolean): String {
        // For "com.example.my-worker" the last segment "my-worker" becomes "MyWorker", giving
        // "MyWorkerPlugin", which the manifest joins with the group as
        // "com.example.MyWorkerPlugin".
        val className = pluginId.split(".").last()
            .split("-")
            .joinToString("") { it.replaceFirstChar { c -> c.uppercase() } } + "Plugin"

        return """
plugins {
    kotlin("jvm") version "2.2.21"
    id("com.gradleup.shadow") version "8.3.5"
    kotlin("plugin.serialization") version "2.2.21"
}

group = "${pluginId.substringBeforeLast(".")}"
version = "1.0.0"

repositories {
    mavenCentral()
    google()
}

dependencies {
    compileOnly(files("../workerplugin-sdk/build/libs/workerplugin-sdk-3.4.0.jar"))

    implementation("org.jetbrains.kotlinx:kotlinx-serialization-json:1.7.3")
}

kotlin {
    jvmToolchain(21)
}

tasks.shadowJar {
    archiveBaseName.set("ipek-worker-${pluginId.substringAfterLast(".")}")
    archiveClassifier.set("")

    manifest {
        attributes(
            "WorkerPlugin-Class" to "${pluginId.substringBeforeLast(".")}.$className",
            "WorkerPlugin-Id" to "$pluginId",
            "WorkerPlugin-Version" to "1.0.0",
            "WorkerPlugin-Name" to "${escapeKotlinString(name)}",
            "SDK-Version" to "3.4.0",
            "WorkerPlugin-UsesDatastore" to "$usesDatastore"
        )
    }
}
        """.trimIndent()
    }

    /**
     * Backslashes are escaped first so the backslashes added for quotes and dollar signs are not
     * doubled, and the name reads literally inside the generated string.
     */
    private fun escapeKotlinString(s: String): String =
        s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$")
}
