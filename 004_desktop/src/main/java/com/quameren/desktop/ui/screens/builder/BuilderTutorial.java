/*
 * Supplies the fixed sequence of six spotlight steps for the builder screen's guided tour. Each
 * step pairs two identifier strings with a title, a description, a filled Material icon, a
 * placement, a highlight shape and a padding value. Callers get the whole list from buildSteps,
 * and the class keeps no state.
 */
package com.quameren.desktop.ui.screens.builder;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.AddKt;
import androidx.compose.material.icons.filled.FolderKt;
import androidx.compose.material.icons.filled.HubKt;
import androidx.compose.material.icons.filled.PlayArrowKt;
import androidx.compose.material.icons.filled.TabKt;
import androidx.compose.material.icons.filled.TerminalKt;

import com.quameren.desktop.ui.spotlight.HighlightShape;
import com.quameren.desktop.ui.spotlight.SpotlightStep;
import com.quameren.desktop.ui.spotlight.TourPlacement;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class BuilderTutorial {
    @NotNull
    public static final List<SpotlightStep> buildSteps() {
        // listOf keeps array order, so moving an element here moves that step in the returned
        // list. Every step uses ROUNDED_RECT. The files panel and logs steps pass 4 as the last
        // value and the middle four pass 8. Placements run RIGHT, BOTTOM, BOTTOM, TOP, BOTTOM,
        // LEFT. In the workflow tabs and AI connection steps the first two strings are equal,
        // while the other steps add a suffix such as _panel, _button or _tab to the second.
        return CollectionsKt.listOf(new SpotlightStep[]{new SpotlightStep("builder_folders", "builder_folders_panel", "Files Panel", "Browse your project files here. Drag and drop files to add inputs, and find workflow outputs in the 'workflows' folder.", FolderKt.getFolder(Icons.INSTANCE.getDefault()), TourPlacement.RIGHT, HighlightShape.ROUNDED_RECT, 4.0f), new SpotlightStep("builder_workflow_tabs", "builder_workflow_tabs", "Workflow Tabs", "Create multiple workflows for different tasks. Click the + button to add a new workflow.", TabKt.getTab(Icons.INSTANCE.getDefault()), TourPlacement.BOTTOM, HighlightShape.ROUNDED_RECT, 8.0f), new SpotlightStep("builder_ai_connection", "builder_ai_connection", "Your AI", "Connect your own AI (Claude Code, Codex or another MCP client) to Brightloom. It builds workers, wires workflows and runs them. Green means it is connected; click to set it up.", HubKt.getHub(Icons.INSTANCE.getDefault()), TourPlacement.BOTTOM, HighlightShape.ROUNDED_RECT, 8.0f), new SpotlightStep("builder_add_worker", "builder_add_worker_button", "Add Worker", "Click here to add processing workers to your workflow. Choose from installed plugins or saved templates.", AddKt.getAdd(Icons.INSTANCE.getDefault()), TourPlacement.TOP, HighlightShape.ROUNDED_RECT, 8.0f), new SpotlightStep("builder_run_workflow", "builder_run_workflow_button", "Run Workflow", "Run the selected workflow with its configured files, API connections, and parameters. Each worker's outputs are saved in inspectable run folders.", PlayArrowKt.getPlayArrow(Icons.INSTANCE.getDefault()), TourPlacement.BOTTOM, HighlightShape.ROUNDED_RECT, 8.0f), new SpotlightStep("builder_logs", "builder_logs_tab", "Execution Logs", "Open execution logs for live runs or historical run snapshots. Filter log entries by clicking tag badges.", TerminalKt.getTerminal(Icons.INSTANCE.getDefault()), TourPlacement.LEFT, HighlightShape.ROUNDED_RECT, 4.0f)});
    }
}
