/*
 * Turns icon name and colour spec strings into drawable Compose values. iconFor normalises a name
 * and looks it up in a fixed table of Material icons, with a generic icon for anything unmatched.
 * colorFor hands the spec to parseHexColor and uses the caller's colour when that gives nothing.
 * Neither function throws on null or unknown input, so callers can pass raw, unchecked strings.
 */
package com.quameren.desktop.ui.screens.builder.addtocanvas

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Analytics
import androidx.compose.material.icons.filled.Api
import androidx.compose.material.icons.filled.Article
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.ConfirmationNumber
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Extension
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.FormatListNumbered
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.MergeType
import androidx.compose.material.icons.filled.PictureAsPdf
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RssFeed
import androidx.compose.material.icons.filled.Science
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.SmartToy
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.Summarize
import androidx.compose.material.icons.filled.SupportAgent
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.filled.Terminal
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Null, blank, mixed-case or unknown names all get a result: anything outside the table gets the
 * extension icon. Some keys are aliases: "database" shares the storage icon, and "assessment"
 * shares the analytics icon.
 */
internal fun iconFor(name: String?): ImageVector {
    // Trimming and lowercasing first means " Database " becomes "database" and resolves to the
    // storage icon. lowercase() without a locale argument uses the invariant locale, so matching
    // does not change with the system language. A null name stays null here.
    val key = name?.trim()?.lowercase()
    // A null key equals none of the string branches, so it falls through to else.
    return when (key) {
        "graphic_eq" -> Icons.Default.GraphicEq
        "storage" -> Icons.Default.Storage
        "database" -> Icons.Default.Storage
        "description" -> Icons.Default.Description
        "analytics" -> Icons.Default.Analytics
        "language" -> Icons.Default.Language
        "smart_toy" -> Icons.Default.SmartToy
        "folder" -> Icons.Default.Folder
        "terminal" -> Icons.Default.Terminal
        "merge_type" -> Icons.Default.MergeType
        "text_fields" -> Icons.Default.TextFields
        "psychology" -> Icons.Default.Psychology
        "auto_awesome" -> Icons.Default.AutoAwesome
        "public" -> Icons.Default.Public
        "rss_feed" -> Icons.Default.RssFeed
        "api" -> Icons.Default.Api
        "cloud_download" -> Icons.Default.CloudDownload
        "link" -> Icons.Default.Link
        "insights" -> Icons.Default.Insights
        "article" -> Icons.Default.Article
        "summarize" -> Icons.Default.Summarize
        "picture_as_pdf" -> Icons.Default.PictureAsPdf
        "support_agent" -> Icons.Default.SupportAgent
        "settings" -> Icons.Default.Settings
        "chat" -> Icons.Default.Chat
        "email" -> Icons.Default.Email
        "translate" -> Icons.Default.Translate
        "code" -> Icons.Default.Code
        "bolt" -> Icons.Default.Bolt
        "build" -> Icons.Default.Build
        "tune" -> Icons.Default.Tune
        "image" -> Icons.Default.Image
        "table_chart" -> Icons.Default.TableChart
        "confirmation_number" -> Icons.Default.ConfirmationNumber
        "format_list_numbered" -> Icons.Default.FormatListNumbered
        "send" -> Icons.Default.Send
        "science" -> Icons.Default.Science
        "assessment" -> Icons.Default.Analytics
        // Unknown or missing names fall back to the extension icon
        else -> Icons.Default.Extension
    }
}

/**
 * The fallback is returned whenever parseHexColor returns null for the spec; otherwise the parsed
 * value is wrapped in a Color, so the result is never null.
 */
internal fun colorFor(spec: String?, fallback: Color): Color =
    parseHexColor(spec)?.let { Color(it) } ?: fallback
