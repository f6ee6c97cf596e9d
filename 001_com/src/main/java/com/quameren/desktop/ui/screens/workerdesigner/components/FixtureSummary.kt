/*
 * Renders a fixture as one line of text showing its name and then its file count, e.g. "smoke · 3
 * file(s)".
 */
package com.quameren.desktop.ui.screens.workerdesigner.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quameren.desktop.domain.usecases.workertest.WorkerTestFixtureSummary

@Composable
internal fun FixtureSummary(fixture: WorkerTestFixtureSummary) { Text("${fixture.name} · ${fixture.fileCount} file(s)") }
