package com.quameren.desktop.ui.screens.library;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.BookmarkKt;
import androidx.compose.material.icons.filled.ExtensionKt;
import androidx.compose.material.icons.filled.StoreKt;

import com.quameren.desktop.ui.navigation.WorkflowIcons;
import com.quameren.desktop.ui.spotlight.SpotlightStep;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class LibraryTutorial {
    // Mask 224 leaves placement, shape and padding at their defaults.
    @NotNull
    public static final List<SpotlightStep> buildTabs() {
        // 224 is 32 + 64 + 128, one bit for each of the sixth through eighth parameters. The null,
        // null and 0.0f passed in those places are therefore replaced by defaults. Each call
        // builds new steps, and the Store icon appears in both marketplace steps.
        return CollectionsKt.listOf(new SpotlightStep[]{new SpotlightStep("library_marketplace_tab", "library_tab_marketplace", "Marketplace", "Browse published workers and starter workflows. Inspect their documentation, ports, and source before downloading or running them.", StoreKt.getStore(Icons.INSTANCE.getDefault()), null, null, 0.0f, 224, null), new SpotlightStep("library_my_workers", "library_tab_my_workers", "My Workers", "Workers you download or build appear here. Inspect versions, add a worker to a workflow, or open its editable source in Builder.", ExtensionKt.getExtension(Icons.INSTANCE.getDefault()), null, null, 0.0f, 224, null), new SpotlightStep("library_my_templates", "library_tab_my_templates", "My Templates", "Reuse saved worker configurations and workflows. Review their parameters and credentials before using a template in another workflow.", BookmarkKt.getBookmark(Icons.INSTANCE.getDefault()), null, null, 0.0f, 224, null), new SpotlightStep("library_segments", "library_marketplace_segments", "Workers and Workflows", "Switch between individual workers and whole starter workflows. A starter workflow can include its workers, sample files, and a connected graph.", WorkflowIcons.INSTANCE.getWorkflowIcon(), null, null, 0.0f, 224, null), new SpotlightStep("library_marketplace", "library_marketplace_content", "Inspect before installing", "Open an item to read its README, ports, and source. The Validated badge identifies an unmodified Brightloom-reviewed catalog copy; review code before running it on your computer.", StoreKt.getStore(Icons.INSTANCE.getDefault()), null, null, 0.0f, 224, null)});
    }
}
