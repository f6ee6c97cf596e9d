/*
 * Reads a plugin jar's main manifest attributes into a WorkerPluginJarManifest and returns
 * failures as a Result instead of throwing. The class, id and version attributes are required,
 * while the rest are optional and become null when absent.
 */
package com.quameren.desktop.workerplugins.loader

import com.quameren.desktop.workerplugins.models.MissingManifestAttributeException
import com.quameren.desktop.workerplugins.models.WorkerPluginJarManifest
import java.io.File
import java.util.jar.JarFile

class JarManifestReader {
    fun readManifest(file: File): Result<WorkerPluginJarManifest> =
        try {
            // use closes the jar on every path, including the early returns from inside the
            // lambda.
            JarFile(file).use { jar ->
                val attrs =
                    jar.manifest?.mainAttributes
                        ?: return Result.failure(IllegalStateException("JAR has no manifest: ${file.name}"))
                val workerPluginClass =
                    attrs.getValue("WorkerPlugin-Class")
                        ?: return Result.failure(MissingManifestAttributeException("WorkerPlugin-Class"))
                val pluginId =
                    attrs.getValue("WorkerPlugin-Id")
                        ?: return Result.failure(MissingManifestAttributeException("WorkerPlugin-Id"))
                val version =
                    attrs.getValue("WorkerPlugin-Version")
                        ?: return Result.failure(MissingManifestAttributeException("WorkerPlugin-Version"))
                // A missing or non-numeric timestamp becomes null rather than failing the read.
                val buildTimestamp = attrs.getValue("Build-Timestamp")?.toLongOrNull()
                // usesDatastore accepts only true or false after trimming and lowercasing, so "
                // TRUE " gives true and "yes" gives null.
                Result.success(
                    WorkerPluginJarManifest(
                        workerPluginClass = workerPluginClass,
                        workerPluginId = pluginId,
                        pluginVersion = version,
                        pluginName = attrs.getValue("WorkerPlugin-Name"),
                        sdkVersion = attrs.getValue("SDK-Version"),
                        pluginCategory = attrs.getValue("WorkerPlugin-Category"),
                        buildTimestamp = buildTimestamp,
                        usesDatastore = attrs.getValue("WorkerPlugin-UsesDatastore")?.trim()?.lowercase()?.toBooleanStrictOrNull(),
                    ),
                )
            }
        } catch (e: Exception) {
            // Open or read errors, such as a missing or corrupt file, end up here as a failure.
            Result.failure(e)
        }
}
