/*
 * Renders markdown text with Material 3 typography, after dropping any line that holds only a
 * prompt or builder tag, and colours each link by the prefix of its URL. IpekMarkdown strips those
 * tags and passes the text through ensureTableSpacing. It then hands the library an annotator that
 * styles links through linkColor, using a map of per-colour link settings that is filled inside
 * the success slot. SafeExternalLinks swaps the ambient UriHandler for a GuardedUriHandler around
 * its content. isExternalUrl sorts URLs into http, https and mailto ones versus everything else.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import com.mikepenz.markdown.compose.MarkdownSuccess
import com.mikepenz.markdown.compose.components.markdownComponents
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.m3.markdownColor
import com.mikepenz.markdown.m3.markdownTypography
import com.mikepenz.markdown.model.markdownAnnotator
import com.mikepenz.markdown.annotator.AnnotatorSettings
import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.annotator.appendMarkdownLink
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.ast.ASTNode
import org.intellij.markdown.ast.findChildOfType

private val colorDefault = Color(0xFF407562)
private val colorRecording = Color(0xFFAF5350)
private val colorWorkflow = Color(0xFFAC641E)
private val colorWorker = Color(0xFF586779)
private val colorDashboard = Color(0xFF497B61)

fun linkColor(url: String): Color = when {
    url.startsWith("ipek://recording/") -> colorRecording
    url.startsWith("ipek://workflow/") -> colorWorkflow
    url.startsWith("ipek://worker/") -> colorWorker
    url.startsWith("ipek://dashboard/") -> colorDashboard
    else -> colorDefault
}

fun isExternalUrl(url: String): Boolean =
    url.startsWith("https://") || url.startsWith("http://") || url.startsWith("mailto:")

/** Drops lines that consist only of a prompt or builder marker tag. */
private fun stripPromptTags(text: String): String = text
    .lineSequence()
    .filterNot { isPromptTag(it) }
    .joinToString("\n")

/**
 * Trimming lets indented or space-padded tags match, but a tag with attributes or other text on
 * the same line is kept.
 */
private fun isPromptTag(line: String): Boolean {
    val t = line.trim()
    return t == "<worker-prompt>" || t == "</worker-prompt>" || t == "<ipek-open-builder>" || t == "</ipek-open-builder>"
}

/** Provides a [SafeUriHandler] wrapping the current `UriHandler` to [content]. */
@Composable
fun SafeExternalLinks(content: @Composable () -> Unit) {
    val uriHandler = LocalUriHandler.current
    // Keyed on the ambient handler, so a new wrapper is made only when that handler changes.
    val safe = remember(uriHandler) { GuardedUriHandler(uriHandler) }
    CompositionLocalProvider(LocalUriHandler provides safe, content = content)
}

@Composable
fun IpekMarkdown(content: String, textColor: Color, modifier: Modifier = Modifier, compact: Boolean = false) {
    // The compact base style also feeds h4–h6, paragraphs, lists and inline code below.
    val base = if (compact) MaterialTheme.typography.bodySmall else MaterialTheme.typography.bodyMedium
    // Tags are stripped before table spacing runs, and both run again only when content changes.
    val n = remember(content) { ensureTableSpacing(stripPromptTags(content)) }
    // Keying on the normalized text rebuilds this subtree whenever it changes, so the annotator,
    // renderer and link map are made fresh for each text.
    key(n) {
        // One link style per link colour, set by the success slot below before any text is annotated.
        lateinit var linkSettings: Map<Color, AnnotatorSettings>
        val appendLink = { builder: AnnotatedString.Builder, text: String, node: ASTNode ->
            if (node.type == MarkdownElementTypes.INLINE_LINK ||
                node.type == MarkdownElementTypes.SHORT_REFERENCE_LINK ||
                node.type == MarkdownElementTypes.FULL_REFERENCE_LINK
            ) {
                // The destination is sliced from the raw text by node offsets. When a node has no
                // LINK_DESTINATION child, as with reference links, dest is empty and maps to
                // colorDefault.
                val dest = node.findChildOfType(MarkdownElementTypes.LINK_DESTINATION)?.let { text.substring(it.startOffset, it.endOffset) }.orEmpty()
                builder.appendMarkdownLink(
                    text,
                    node,
                    linkSettings.getValue(linkColor(dest)),
                )
                // Returning true marks the node as annotated here; false leaves it to the
                // library's default handling.
                true
            } else {
                false
            }
        }

        // Table rendering is delegated to the shared lambda; every other element uses the library
        // defaults.
        val renderer = markdownComponents(table = IpekMarkdownSingletons.markdownLambda)
        val annotator = markdownAnnotator(annotate = appendLink)
        // Links that appendLink does not handle fall back to the textLink style.
        Markdown(
            content = n,
            modifier = modifier,
            colors = markdownColor(
                text = textColor,
                codeBackground = MaterialTheme.colorScheme.surfaceContainerHighest,
            ),
            typography = markdownTypography(
                h1 = MaterialTheme.typography.titleLarge,
                h2 = MaterialTheme.typography.titleMedium,
                h3 = MaterialTheme.typography.titleSmall,
                h4 = base.copy(fontWeight = FontWeight.SemiBold),
                h5 = base.copy(fontWeight = FontWeight.SemiBold),
                h6 = base.copy(fontWeight = FontWeight.SemiBold),
                text = base,
                code = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                inlineCode = base.copy(fontFamily = FontFamily.Monospace),
                paragraph = base,
                ordered = base,
                bullet = base,
                list = base,
                textLink = TextLinkStyles(
                    SpanStyle(color = colorDefault, fontWeight = FontWeight.SemiBold, textDecoration = TextDecoration.Underline),
                ),
            ),
            components = renderer,
            annotator = annotator,
            // annotatorSettings reads the locals that Markdown provides, so it runs inside Markdown's scope.
            success = { state, components, slotModifier ->
                linkSettings = listOf(colorDefault, colorRecording, colorWorkflow, colorWorker, colorDashboard).associateWith { color ->
                    annotatorSettings(
                        linkTextSpanStyle = TextLinkStyles(
                            SpanStyle(
                                color = color,
                                fontWeight = FontWeight.SemiBold,
                                textDecoration = TextDecoration.Underline,
                            ),
                        ),
                        codeSpanStyle = SpanStyle(fontFamily = FontFamily.Monospace),
                    )
                }
                MarkdownSuccess(state, components, slotModifier)
            },
        )
    }
}
