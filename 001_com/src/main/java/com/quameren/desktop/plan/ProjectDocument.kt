/*
 * Splits a markdown project document into its "Overview" and "Open questions" level-two sections,
 * with the remaining text kept as details. Each line is first marked as inside or outside a fenced
 * code block, so headings inside fences are ignored. A section runs from its first matching
 * heading, compared without case, to the next level-one or level-two heading.
 */
package com.quameren.desktop.plan

import java.util.Locale

data class ProjectDocument(
    val markdown: String,
    val overview: String?,
    val questions: String?,
    val details: String
) {
    companion object {
        private val HEADING_PATTERN = Regex("""^ {0,3}(#{1,6}) +(.+?) *#* *$""")

        fun parse(markdown: String?): ProjectDocument {
            val source = markdown.orEmpty()
            val lines = source.lines()
            // Opening marker of the fence that is currently open, or null when outside any fence.
            var fence: String? = null
            val outsideFence = lines.map { line ->
                val trimmed = line.trimStart()
                val marker = Regex("""^(`{3,}|~{3,})""").find(trimmed)?.value
                if (marker != null) {
                    fence = when (val active = fence) {
                        null -> marker
                        else -> if (marker.first() == active.first() && marker.length >= active.length) {
                            null
                        } else {
                            active
                        }
                    }
                    // Fence marker lines themselves count as inside the fence.
                    false
                } else {
                    fence == null
                }
            }

            // Line range of a "##" section with the given heading, paired with its trimmed body.
            fun sectionRange(heading: String): Pair<IntRange, String>? {
                val start = lines.indices.firstOrNull { index ->
                    val match = HEADING_PATTERN.matchEntire(lines[index]) ?: return@firstOrNull false
                    outsideFence[index] && match.groupValues[1] == "##" &&
                        match.groupValues[2].equals(heading, ignoreCase = true)
                } ?: return null
                val end = (start + 1 until lines.size).firstOrNull { index ->
                    val match = HEADING_PATTERN.matchEntire(lines[index]) ?: return@firstOrNull false
                    // A "###" heading stays in the section body, while the next "#" or "##"
                    // heading ends the section.
                    outsideFence[index] && match.groupValues[1].length <= 2
                } ?: lines.size
                val body = lines.subList(start + 1, end).joinToString("\n").trim()
                return (start until end) to body
            }

            val overviewSection = sectionRange("Overview")
            val questionsSection = sectionRange("Open questions")
            // Placeholder answers mean there are no questions: "- None." trims down to "none", so
            // the value becomes null.
            val questions = questionsSection?.second
                ?.takeUnless { body ->
                    body.trim().trimStart('-', '*', ' ').trimEnd('.').lowercase(Locale.ROOT) in
                        setOf("", "none", "no open questions")
                }
            val sectionLines = listOfNotNull(overviewSection?.first, questionsSection?.first)
            val details = if (sectionLines.isEmpty()) {
                // Without either section, the whole source, untrimmed, becomes the details.
                source
            } else {
                lines.filterIndexed { index, _ -> sectionLines.none { index in it } }
                    .joinToString("\n")
                    .trim()
            }

            return ProjectDocument(
                markdown = source,
                overview = overviewSection?.second?.takeIf(String::isNotBlank),
                questions = questions,
                details = details
            )
        }
    }
}
