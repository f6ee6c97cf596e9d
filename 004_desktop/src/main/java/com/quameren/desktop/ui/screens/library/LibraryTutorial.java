/*
 * Defines the five spotlight steps of the library screen's tour. Three cover the marketplace,
 * workers and templates tabs, one covers the switch between individual workers and starter
 * workflows, and one covers the marketplace content area. Each step carries two identifier
 * strings, a title, a description, an icon, a placement, a shape and a padding value. The list
 * comes back in array order, so that order is the one callers receive.
 */
package com.quameren.desktop.ui.screens.library;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.BookmarkKt;
import androidx.compose.material.icons.filled.ExtensionKt;
import androidx.compose.material.icons.filled.StoreKt;

import com.quameren.desktop.ui.navigation.WorkflowIcons;
import com.quameren.desktop.ui.spotlight.HighlightShape;
import com.quameren.desktop.ui.spotlight.SpotlightStep;
import com.quameren.desktop.ui.spotlight.TourPlacement;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

/**
 * This class keeps no state, and its only method, buildTabs, is static. The segment step takes its
 * icon from WorkflowIcons rather than from the Material icon set. In every step the second string
 * starts with library_ and differs from the first, for example library_marketplace_tab against
 * library_tab_marketplace.
 */
public final class LibraryTutorial {
    // Placement, shape and padding are the step defaults: AUTO, ROUNDED_RECT and 8.
    @NotNull
    public static final List<SpotlightStep> buildTabs() {
        // Each call builds new steps, and the Store icon appears in both marketplace steps.
        return CollectionsKt.listOf(new SpotlightStep[]{new SpotlightStep("library_marketplace_tab", "library_tab_marketplace", "Marketplace", "Browse published workers and starter workflows. Inspect their documentation, ports, and source before downloading or running them.", StoreKt.getStore(Icons.INSTANCE.getDefault()), TourPlacement.AUTO, HighlightShape.ROUNDED_RECT, 8.0f), new SpotlightStep("library_my_workers", "library_tab_my_workers", "My Workers", "Workers you download or build appear here. Inspect versions, add a worker to a workflow, or open its editable source in Builder.", ExtensionKt.getExtension(Icons.INSTANCE.getDefault()), TourPlacement.AUTO, HighlightShape.ROUNDED_RECT, 8.0f), new SpotlightStep("library_my_templates", "library_tab_my_templates", "My Templates", "Reuse saved worker configurations and workflows. Review their parameters and credentials before using a template in another workflow.", BookmarkKt.getBookmark(Icons.INSTANCE.getDefault()), TourPlacement.AUTO, HighlightShape.ROUNDED_RECT, 8.0f), new SpotlightStep("library_segments", "library_marketplace_segments", "Workers and Workflows", "Switch between individual workers and whole starter workflows. A starter workflow can include its workers, sample files, and a connected graph.", WorkflowIcons.INSTANCE.getWorkflowIcon(), TourPlacement.AUTO, HighlightShape.ROUNDED_RECT, 8.0f), new SpotlightStep("library_marketplace", "library_marketplace_content", "Inspect before installing", "Open an item to read its README, ports, and source. The Validated badge identifies an unmodified Brightloom-reviewed catalog copy; review code before running it on your computer.", StoreKt.getStore(Icons.INSTANCE.getDefault()), TourPlacement.AUTO, HighlightShape.ROUNDED_RECT, 8.0f)});
    }
}
