/*
 * Builds the guided tour for the builder screen as an ordered list of six LibraryItem steps. Each
 * step pairs two string keys, a title, body text, a default Material icon, a TooltipPlacement, a
 * ShapeKind and a float. The array order becomes the list order, so moving an entry changes where
 * it falls in the tour.
 */
package com.quameren.desktop.ui.screens.workflow;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.AddKt;
import androidx.compose.material.icons.filled.FolderKt;
import androidx.compose.material.icons.filled.HubKt;
import androidx.compose.material.icons.filled.PlayArrowKt;
import androidx.compose.material.icons.filled.TabKt;
import androidx.compose.material.icons.filled.TerminalKt;

import com.quameren.desktop.ui.tour.LibraryItem;
import com.quameren.desktop.ui.tour.ShapeKind;
import com.quameren.desktop.ui.tour.TooltipPlacement;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/**
 * Tour steps for the builder screen; a new list is built on every call.
 */
public final class BuilderGuide {
    /**
     * Returns the steps in this fixed order: files panel, workflow tabs, AI connection, add
     * worker, run workflow and logs; because the array is rebuilt on each call, changes made
     * through one returned list do not reach another.
     */
    @NotNull
    public static final List<LibraryItem> createGuideSteps() {
        // The second key equals the first in the tabs step and the AI step; in the other four
        // steps it adds a suffix such as _panel, _button or _tab. Code that matches on either key
        // must use these exact strings. Every step uses ROUNDED_RECT, and the float is 4 for the
        // first and last steps and 8 for the rest.
        LibraryItem[] steps = new LibraryItem[] {
            new LibraryItem(
                "builder_folders",
                "builder_folders_panel",
                "Files Panel",
                "Browse your project files here. Drag and drop files to add inputs, and find workflow outputs in the 'workflows' folder.",
                FolderKt.getFolder(Icons.INSTANCE.getDefault()),
                TooltipPlacement.RIGHT,
                ShapeKind.ROUNDED_RECT,
                4f
            ),
            new LibraryItem(
                "builder_workflow_tabs",
                "builder_workflow_tabs",
                "Workflow Tabs",
                "Create multiple workflows for different tasks. Click the + button to add a new workflow.",
                TabKt.getTab(Icons.INSTANCE.getDefault()),
                TooltipPlacement.BOTTOM,
                ShapeKind.ROUNDED_RECT,
                8f
            ),
            new LibraryItem(
                "builder_ai_connection",
                "builder_ai_connection",
                "Your AI",
                "Connect your own AI (Claude Code, Codex or another MCP client) to Nimbrel. It builds workers, wires workflows and runs them. " +
                    "Green means it is connected; click to set it up.",
                HubKt.getHub(Icons.INSTANCE.getDefault()),
                TooltipPlacement.BOTTOM,
                ShapeKind.ROUNDED_RECT,
                8f
            ),
            new LibraryItem(
                "builder_add_worker",
                "builder_add_worker_button",
                "Add Worker",
                "Click here to add processing workers to your workflow. Choose from installed plugins or saved templates.",
                AddKt.getAdd(Icons.INSTANCE.getDefault()),
                TooltipPlacement.TOP,
                ShapeKind.ROUNDED_RECT,
                8f
            ),
            new LibraryItem(
                "builder_run_workflow",
                "builder_run_workflow_button",
                "Run Workflow",
                "Run the selected workflow with its configured files, API connections, and parameters. Each worker's outputs are saved in inspectable run folders.",
                PlayArrowKt.getPlayArrow(Icons.INSTANCE.getDefault()),
                TooltipPlacement.BOTTOM,
                ShapeKind.ROUNDED_RECT,
                8f
            ),
            new LibraryItem(
                "builder_logs",
                "builder_logs_tab",
                "Execution Logs",
                "Open execution logs for live runs or historical run snapshots. Filter log entries by clicking tag badges.",
                TerminalKt.getTerminal(Icons.INSTANCE.getDefault()),
                TooltipPlacement.LEFT,
                ShapeKind.ROUNDED_RECT,
                4f
            )
        };
        // Wraps the fresh array in a List that keeps the array's order.
        return CollectionsKt.listOf(steps);
    }
}
