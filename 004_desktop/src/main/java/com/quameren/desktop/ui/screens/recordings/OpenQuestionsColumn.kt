/*
 * Draws the open-questions card. The title comes only from hasQuestions. The body comes only from
 * whether question.questions has non-blank text, and the two are checked separately. With text
 * present, the card shows the questions as selectable markdown, a prompt to discuss them, and a
 * copy-prompt button. Otherwise it shows a hint to ask the AI about the next change.
 */
package com.quameren.desktop.ui.screens.recordings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.quameren.desktop.plan.ProjectDocument
import com.quameren.desktop.plan.PlanViewModel

internal class OpenQuestionsColumn(private val hasQuestions: Boolean, private val question: ProjectDocument, private val viewModel: PlanViewModel, private val color: Color) {
    @Composable
    fun drawOpenQuestions() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (hasQuestions) "Open questions" else "No open questions listed",
                style = MaterialTheme.typography.titleMedium,
            )
            // Null, empty or whitespace-only questions all lead to the else branch.
            val text = question.questions?.takeIf { it.isNotBlank() }
            if (text != null) {
                // Let the user select the question text here.
                SelectionContainer {
                    // The caller's color is applied here, and SelectableText needs this container
                    // for its text to be selectable.
                    SelectableText(text, color).drawSelectableText()
                }
                Text(
                    text = "Discuss these with your AI, or add a recording as context.",
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The lambda runs only on click and asks the view model to copy the handoff for
                // the "answer_questions" case, alongside the shown prompt text.
                copyPromptButton(
                    "Let's go through the open questions in my Ipek Project document and update it with my answers.",
                    { viewModel.copyHandoff("answer_questions") }
                )
            } else {
                Text(
                    text = "Ask your AI about the next change you'd like to make. It will update this document as you go.",
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
    }
}
