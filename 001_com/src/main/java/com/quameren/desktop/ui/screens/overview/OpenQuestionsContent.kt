/*
 * Shows the open-questions card: a heading, then either the document's question text with a hint
 * and a copy-prompt button, or advice to ask the AI about the next change. The heading follows the
 * caller's hasQuestions flag, while the body follows the document's own questions text, so the two
 * are chosen separately.
 */
package com.quameren.desktop.ui.screens.overview

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quameren.desktop.plan.PlanViewModel
import com.quameren.desktop.plan.ProjectDocument
import com.quameren.desktop.ui.screens.recordings.copyPromptButton

internal class OpenQuestionsContent(
    private val hasQuestions: Boolean,
    private val document: ProjectDocument,
    private val viewModel: PlanViewModel,
    private val color: Color,
) {
    @Composable
    fun content() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(
                if (hasQuestions) "Open questions" else "No open questions listed",
                style = MaterialTheme.typography.titleMedium,
            )
            // Null and blank text both count as none; questions of "  " gives null here and the
            // else branch runs.
            val questionText = document.questions?.takeIf { it.isNotBlank() }
            if (questionText != null) {
                // The text uses the caller's color rather than a theme color and can be selected.
                SelectionContainer { SelectableTextContent(questionText, color).content() }
                Text(
                    "Discuss these with your AI, or add a recording as context.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The trailing lambda asks the view model to copy the handoff keyed
                // answer_questions.
                copyPromptButton(
                    "Let's go through the open questions in my Quillmark Project document and update it with my answers.",
                ) { askAboutQuestions(viewModel) }
            } else {
                Text(
                    "Ask your AI about the next change you'd like to make. It will update this document as you go.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }

    private fun askAboutQuestions(viewModel: PlanViewModel) {
        viewModel.copyHandoff("answer_questions")
    }
}
