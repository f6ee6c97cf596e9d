/*
 * Reads README.md from the plugin's source folder, yielding an empty string when no such regular
 * file exists there.
 */
package com.quameren.desktop.mcp

import com.quameren.desktop.domain.workerplugin.PluginSourceData
import java.io.File

internal suspend fun sourceReadme(source: PluginSourceData): String =
    File(source.sourceFolder, "README.md")
        .takeIf { it.isFile }
        ?.readText()
        .orEmpty()
