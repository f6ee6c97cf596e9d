/*
 * Prepares and renders GitHub-flavoured Markdown tables. ensureTableSpacing rewrites raw Markdown
 * text by inserting a newline before any table header line that sits inside a top-level paragraph,
 * so the parser sees a separate table block. IpekMarkdownTable draws an already parsed table node
 * as a bordered grid. It shades the header row, takes column alignment from the separator line,
 * and scrolls horizontally when the columns need more width than is available.
 */
package com.quameren.desktop.ui.navigation

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.HorizontalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.mikepenz.markdown.compose.LocalMarkdownColors
import com.mikepenz.markdown.compose.components.MarkdownComponentModel
import com.mikepenz.markdown.compose.elements.material.MarkdownBasicText
import com.mikepenz.markdown.annotator.annotatorSettings
import com.mikepenz.markdown.annotator.buildMarkdownAnnotatedString
import org.intellij.markdown.MarkdownElementTypes
import org.intellij.markdown.flavours.gfm.GFMElementTypes
import org.intellij.markdown.flavours.gfm.GFMFlavourDescriptor
import org.intellij.markdown.flavours.gfm.GFMTokenTypes
import org.intellij.markdown.flavours.gfm.table.GitHubTableMarkerBlock
import org.intellij.markdown.flavours.gfm.table.GitHubTableMarkerProvider
import org.intellij.markdown.parser.MarkdownParser

/**
 * A GFM table that starts on the line right after paragraph text, with no blank line
 * between them, is read as part of that paragraph. This inserts a blank line before
 * such a table so it is parsed as a table.
 *
 * A table's header line is detected via its paired separator line (e.g. `|---|---|`):
 * the separator's cell count must match the header's cell count.
 */
internal fun ensureTableSpacing(content: String): String {
    // Only the paragraph offsets from this parse are used; the scan below works on the raw text
    // between those offsets.
    val root = MarkdownParser(GFMFlavourDescriptor()).buildMarkdownTreeFromString(content)
    val insertPositions = mutableListOf<Int>()
    // Only direct children of the root are checked, so paragraphs inside list items or block
    // quotes are left unchanged.
    for (paragraph in root.children.filter { it.type == MarkdownElementTypes.PARAGRAPH }) {
        val paragraphContent = content.substring(paragraph.startOffset, paragraph.endOffset)
        val lines = paragraphContent.split('\n')
        // Tracks the absolute offset in content where the current line starts, so a match can be
        // turned straight into an insertion point.
        var lineOffset = paragraph.startOffset
        for ((index, line) in lines.withIndex()) {
            val nextLine = lines.getOrNull(index + 1)
            // Index 0 is skipped because a table on a paragraph's first line is not preceded by
            // text inside that paragraph. A following line must exist to serve as the separator.
            if (index > 0 && "|" in line && nextLine != null) {
                val headerCells = GitHubTableMarkerBlock.splitByPipes(line).countInnerNonBlank()
                if (headerCells > 0 && GitHubTableMarkerProvider.countSecondLineCells(nextLine) == headerCells) {
                    insertPositions.add(lineOffset)
                }
            }
            // The +1 accounts for the newline that split removed. For example, lines "text" and
            // "|a|" starting at 0 put the second line at offset 5.
            lineOffset += line.length + 1
        }
    }
    if (insertPositions.isEmpty()) return content
    val sb = StringBuilder(content)
    // Inserting from the last position back keeps earlier offsets valid. With positions 10 and 30,
    // inserting at 10 first would shift the second target to 31.
    for (pos in insertPositions.asReversed()) {
        sb.insert(pos, '\n')
    }
    return sb.toString()
}

// Counts the cells of a pipe-split row: inner cells always, the edge cells only when not blank.
private fun List<String>.countInnerNonBlank(): Int {
    // For example, four split parts whose first and last are blank count as 2. The inner parts are
    // counted even when empty.
    return withIndex().count { (index, cell) ->
        index in 1 until (size - 1) || cell.isNotBlank()
    }
}

@Composable
fun IpekMarkdownTable(model: MarkdownComponentModel) {
    val annotator = annotatorSettings()
    // Keyed on the node, so the cell lists are rebuilt only for a new table. Only CELL tokens are
    // kept, which drops pipe and whitespace tokens.
    val rows = remember(model.node) {
        model.node.children
            .filter { it.type == GFMElementTypes.HEADER || it.type == GFMElementTypes.ROW }
            .map { row -> row.children.filter { it.type == GFMTokenTypes.CELL } }
    }
    val firstRow = rows.firstOrNull() ?: return
    val columnCount = firstRow.size
    // The first row fixes the column count. Later rows with fewer cells get empty text, and cells
    // past this count are not drawn.
    if (columnCount == 0) return

    // Column alignments from the separator line: ":-:" center, "-:" end, anything else start.
    val alignments = remember(model.node, model.content) {
        // Trimming the outer pipes stops split from producing empty edge entries that would shift
        // every alignment by one column.
        val separator = model.node.children
            .firstOrNull { it.type == GFMTokenTypes.TABLE_SEPARATOR }
            ?.let { model.content.substring(it.startOffset, it.endOffset).trim().trim('|') }
            ?: ""
        // If there is no separator, the empty string splits into one entry, so column 0 aligns to
        // start; the getOrElse below covers the other columns.
        separator.split('|').map { cell ->
            val spec = cell.trim()
            when {
                // Checking both ends first matters, because ":-:" also ends with ':' and would
                // otherwise align to the end. ":--" falls through to start.
                spec.startsWith(':') && spec.endsWith(':') -> TextAlign.Center
                spec.endsWith(':') -> TextAlign.End
                else -> TextAlign.Start
            }
        }
    }
    val textColor = LocalMarkdownColors.current.text

    BoxWithConstraints(Modifier.fillMaxWidth().testTag("markdown-table")) {
        // Each column gets at least 120dp, so a 3-column table needs 360dp.
        val minTableWidth = (columnCount * 120).dp
        // With 500dp available the table fills 500dp; with 300dp it stays at 360dp and scrolls.
        // Unbounded width always uses the minimum.
        val tableWidth = if (constraints.hasBoundedWidth) maxOf(maxWidth, minTableWidth) else minTableWidth
        val scrollState = rememberScrollState()
        val overflows = constraints.hasBoundedWidth && minTableWidth > maxWidth
        Column {
            // The scroll wraps the whole Surface, so the border and rounded corners move with the
            // cells.
            Box(Modifier.horizontalScroll(scrollState)) {
                Surface(
                    modifier = Modifier.width(tableWidth),
                    shape = RoundedCornerShape(8.dp),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                ) {
                    Column {
                        rows.forEachIndexed { rowIndex, cells ->
                            if (rowIndex > 0) {
                                HorizontalDivider()
                            }
                            // Intrinsic minimum height lets the fillMaxHeight vertical dividers
                            // span the tallest cell in the row.
                            Row(
                                Modifier
                                    .fillMaxWidth()
                                    .height(IntrinsicSize.Min)
                                    .background(
                                        if (rowIndex == 0) {
                                            MaterialTheme.colorScheme.surfaceVariant
                                        } else {
                                            MaterialTheme.colorScheme.surface
                                        }
                                    )
                            ) {
                                for (columnIndex in 0 until columnCount) {
                                    if (columnIndex > 0) {
                                        VerticalDivider(Modifier.fillMaxHeight())
                                    }
                                    val style = if (rowIndex == 0) {
                                        model.typography.text.copy(fontWeight = FontWeight.SemiBold)
                                    } else {
                                        model.typography.text
                                    }
                                    // Each cell's inline Markdown is annotated from the shared
                                    // source content, using the row's style.
                                    val text = cells.getOrNull(columnIndex)
                                        ?.let { model.content.buildMarkdownAnnotatedString(it, style, annotator) }
                                        ?: AnnotatedString("")
                                    val align = alignments.getOrElse(columnIndex) { TextAlign.Start }
                                    // Equal weight gives every column the same share of
                                    // tableWidth, whatever its text length.
                                    MarkdownBasicText(
                                        text,
                                        style,
                                        Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 10.dp),
                                        color = textColor,
                                        textAlign = align,
                                    )
                                }
                            }
                        }
                    }
                }
            }
            // The scrollbar appears only when bounded width is below the minimum table width,
            // matching the case where scrolling is possible.
            if (overflows) {
                HorizontalScrollbar(
                    adapter = rememberScrollbarAdapter(scrollState),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                )
            }
        }
    }
}
