package com.quameren.desktop.mcp

import com.quameren.desktop.plan.ProjectActivityItem
import com.quameren.desktop.redaction.Redactor
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class IpekMcpContextService(
  private val redactor: Redactor,
) {
  /**
   * Only the title is redacted; the other fields are copied as they are.
   */
  private fun redactPendingChange(change: ProjectActivityItem): ProjectActivityItem =
    change.copy(
      title = redactor.redact(change.title),
    )

  private fun projectDocumentResult(
    document: String,
    baseMessage: String,
    isError: Boolean = false,
    errorCode: String? = null,
    nextActions: List<IpekMcpNextAction> = emptyList(),
    offsetChars: Int? = null,
    maxChars: Int? = null,
    defaultLimitChars: Int? = null,
    view: String = "full",
  ): IpekMcpContextResult {
    val originalDocument = document.ifBlank { "No project document has been created yet." }
    val redactedDocument = redactor.redact(originalDocument)
    // Offsets count characters of the redacted text, not the original, and are clamped into it.
    val offset = (offsetChars ?: 0).coerceIn(0, redactedDocument.length)
    // With no requested or default limit the whole document fits in one chunk.
    val maxLimit = if (maxChars == null && defaultLimitChars == null) redactedDocument.length.coerceAtLeast(1) else 50_000
    // Any explicit or default limit is capped at 50,000 characters. With the 16,000 section
    // default and a 40,000-character section, the first chunk is 0..16,000 and nextOffset is
    // 16,000.
    val effectiveMax = (maxChars ?: defaultLimitChars ?: redactedDocument.length.coerceAtLeast(1)).coerceIn(1, maxLimit)
    val end = (offset + effectiveMax).coerceAtMost(redactedDocument.length)
    val chunk = redactedDocument.substring(offset, end)
    val nextOffset = end.takeIf { it < redactedDocument.length }
    val hasMore = nextOffset != null
    val actions = buildList {
      addAll(nextActions)
      if (hasMore) {
        add(
          IpekMcpNextAction(
            toolName = "get_project_document",
            reason = "Continue reading the Project Document $view view.",
            arguments = buildJsonObject {
              // View names outside the four response views are section titles, so the continuation
              // asks for responseView=section with that title as the section.
              val continuationView = if (view in projectDocumentResponseViews) view else "section"
              put("responseView", continuationView)
              if (continuationView == "section") {
                put("section", view)
              }
              put("offsetChars", nextOffset)
              put("maxChars", effectiveMax)
            },
          ),
        )
      }
    }
    // The hash is of the unredacted input, while the character counts describe the redacted text.
    return IpekMcpContextResult(
      ok = !isError,
      message = baseMessage,
      errorCode = errorCode,
      blocks = listOf(
        IpekMcpContextBlock(
          id = "project_document",
          title = "Project Document",
          type = "project_document",
          content = chunk,
          priority = 10,
        ),
      ),
      nextActions = actions,
      view = view,
      sourceDocumentSha256 = sha256(document),
      offsetChars = offset,
      returnedChars = chunk.length,
      totalChars = redactedDocument.length,
      nextOffsetChars = nextOffset,
      truncated = hasMore,
    )
  }

  private fun projectDocumentIndexResult(document: String): IpekMcpContextResult {
    val content = if (document.isBlank()) {
      "No project document has been created yet."
    } else {
      val sections = document.markdownSections()
      if (sections.isEmpty()) {
        "No markdown headings found. Use responseView=full to read the document."
      } else {
        // The line count includes the heading line and any subsections.
        sections.joinToString("\n") { section ->
          "- ${section.breadcrumb} (${section.endLine - section.startLine} lines)"
        }
      }
    }
    val redactedContent = redactor.redact(content)
    // totalChars is the unredacted document length, while returnedChars is the length of the
    // redacted index.
    return IpekMcpContextResult(
      ok = true,
      message = "Loaded the Project Document index.",
      blocks = listOf(
        IpekMcpContextBlock(
          id = "project_document_index",
          title = "Project Document Index",
          type = "project_document_index",
          content = redactedContent,
          priority = 10,
        ),
      ),
      nextActions = listOf(
        IpekMcpNextAction(
          toolName = "get_project_document",
          reason = "Read a relevant section by heading before using old workflow details as active context.",
          arguments = buildJsonObject {
            put("responseView", "section")
          },
        ),
      ),
      view = "index",
      sourceDocumentSha256 = sha256(document),
      totalChars = document.length,
      returnedChars = redactedContent.length,
      truncated = false,
    )
  }

  private fun projectDocumentSectionResult(
    document: String,
    sectionQuery: String?,
    arguments: JsonObject,
  ): IpekMcpContextResult {
    if (document.isBlank()) {
      return projectDocumentResult(
        document = document,
        baseMessage = "No project document has been created yet.",
        view = "section",
      )
    }
    // A missing section argument is treated the same as a blank one.
    val query = sectionQuery?.trim().orEmpty()
    if (query.isBlank()) {
      return projectDocumentSectionError(
        document = document,
        message = "get_project_document responseView=section requires section=<heading>.",
        errorCode = "invalid_argument",
      )
    }
    val section = findMarkdownSection(document.markdownSections(), query)
      ?: return projectDocumentSectionError(
        document = document,
        message = "No Project Document section matched '$query'.",
        errorCode = "section_not_found",
      )
    // The section result reports the hash of the whole document, not of the section.
    return projectDocumentResult(
      document = section.content,
      baseMessage = "Loaded Project Document section '${section.title}'.",
      offsetChars = arguments["offsetChars"]?.jsonPrimitive?.intOrNull,
      maxChars = arguments["maxChars"]?.jsonPrimitive?.intOrNull,
      defaultLimitChars = 16_000,
      view = section.title,
    ).copy(
      sourceDocumentSha256 = sha256(document),
    )
  }

  /**
   * Failed section lookups return the index so the caller can choose a real heading.
   */
  private fun projectDocumentSectionError(
    document: String,
    message: String,
    errorCode: String,
  ): IpekMcpContextResult {
    val index = projectDocumentIndexResult(document).copy(
      ok = false,
      message = message,
      errorCode = errorCode,
    )
    return index
  }

  private fun String.markdownSections(): List<MarkdownSection> {
    val lines = lines()
    val headings = lines.mapIndexedNotNull { index, line ->
      val match = markdownHeadingPattern.matchEntire(line) ?: return@mapIndexedNotNull null
      MarkdownHeading(
        lineIndex = index,
        level = match.groupValues[1].length,
        title = match.groupValues[2].trim(),
      )
    }
    return headings.mapIndexed { index, heading ->
      val endLine = headings
        .drop(index + 1)
        .firstOrNull { candidate -> candidate.level <= heading.level }
        ?.lineIndex
        ?: lines.size
      // Keeps a heading stack: each shallower earlier heading drops stack entries not above its
      // level. For "# A", "## B", "## C", "### D", D gets [A, C], so the breadcrumb is "A / C /
      // D".
      val ancestors = headings
        .take(index)
        .filter { candidate -> candidate.level < heading.level }
        .fold(emptyList<MarkdownHeading>()) { stack, ancestor ->
          val trimmedStack = stack.take(stack.indexOfLast { candidate -> candidate.level < ancestor.level } + 1)
          trimmedStack + ancestor
        }
      MarkdownSection(
        title = heading.title,
        breadcrumb = listOf(ancestors.joinToString(" / ") { it.title }, heading.title)
          .filter(String::isNotBlank)
          .joinToString(" / "),
        level = heading.level,
        startLine = heading.lineIndex,
        endLine = endLine,
        content = lines.subList(heading.lineIndex, endLine).joinToString("\n"),
      )
    }
  }

  private fun String.patchMarkdownSection(
    heading: String,
    content: String?,
    remove: Boolean,
    upsert: Boolean,
  ): MarkdownPatchResult {
    val sections = markdownSections()
    val section = findMarkdownSection(sections, heading)
    if (section == null) {
      if (remove) {
        return MarkdownPatchResult(
          document = this,
          failure = MarkdownPatchFailure(
            code = "section_not_found",
            message = "No Project Document section matched '$heading'.",
          ),
        )
      }
      if (!upsert) {
        return MarkdownPatchResult(
          document = this,
          failure = MarkdownPatchFailure(
            code = "section_not_found",
            message = "No Project Document section matched '$heading'. Set upsertSection=true to append it.",
          ),
        )
      }
      // Reached only on upsert, which needs content; a null here throws IllegalArgumentException.
      requireNotNull(content)
      return MarkdownPatchResult(appendMarkdownSection(heading = heading, content = content))
    }

    val lines = lines().toMutableList()
    val replacementLines = if (remove) {
      emptyList()
    } else {
      normalizedSectionReplacement(section, requireNotNull(content)).lines()
    }
    // Each removal shifts the following lines up, so removing at startLine repeatedly deletes the
    // whole section.
    repeat(section.endLine - section.startLine) {
      lines.removeAt(section.startLine)
    }
    lines.addAll(section.startLine, replacementLines)
    // Line endings come back as "\n" and trailing blank lines are dropped.
    return MarkdownPatchResult(lines.joinToString("\n").trimEnd())
  }

  /**
   * Content that starts with its own heading replaces the old heading, level included; otherwise
   * the old heading is kept at its level.
   */
  private fun normalizedSectionReplacement(section: MarkdownSection, content: String): String {
    val trimmed = content.trim()
    val firstLine = trimmed.lineSequence().firstOrNull { it.isNotBlank() }
    return if (firstLine != null && markdownHeadingPattern.matches(firstLine)) {
      trimmed
    } else {
      val heading = "#".repeat(section.level) + " " + section.title
      "$heading\n\n$trimmed"
    }.trimEnd()
  }

  /**
   * New sections without their own heading are added at level 2.
   */
  private fun String.appendMarkdownSection(heading: String, content: String): String {
    val trimmed = content.trim()
    val firstLine = trimmed.lineSequence().firstOrNull { it.isNotBlank() }
    val section = if (firstLine != null && markdownHeadingPattern.matches(firstLine)) {
      trimmed
    } else {
      "## ${heading.trim()}\n\n$trimmed"
    }
    // On a blank document the filter leaves only the new section, with no leading blank lines.
    return listOf(trimEnd(), section).filter(String::isNotBlank).joinToString("\n\n")
  }

  private companion object {
    val markdownHeadingPattern = Regex("""^(#{1,6})\s+(.+?)\s*$""")
    val projectDocumentResponseViews = listOf("status", "index", "section", "full")
  }
}
