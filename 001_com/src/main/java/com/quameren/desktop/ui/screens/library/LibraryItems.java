/*
 * Builds the fixed list of five library tour entries. Each entry pairs two string identifiers, a
 * title, a help text and an icon. Entries are created anew on every call and appear in the list in
 * array order. Every entry passes the same trailing arguments, so only the first five arguments
 * differ between entries.
 */
package com.quameren.desktop.ui.screens.library;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.filled.BookmarkKt;
import androidx.compose.material.icons.filled.ExtensionKt;
import androidx.compose.material.icons.filled.StoreKt;

import com.quameren.desktop.ui.components.NavigationIcons;
import com.quameren.desktop.ui.tour.LibraryItem;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class LibraryItems {
    @NotNull
    public static final List<LibraryItem> getLibraryItems() {
        LibraryItem[] items = new LibraryItem[5];
        // The trailing null, null, 0.0F, 224, null arguments are repeated unchanged in every entry
        // below.
        items[0] = new LibraryItem("library_marketplace_tab", "library_tab_marketplace", "Marketplace",
                "Browse published workers and starter workflows. Inspect their documentation, ports, and source before downloading or running them.",
                StoreKt.getStore(Icons.INSTANCE.getDefault()), null, null, 0.0F, 224, null);
        items[1] = new LibraryItem("library_my_workers", "library_tab_my_workers", "My Workers",
                "Workers you download or build appear here. Inspect versions, add a worker to a workflow, or open its editable source in Builder.",
                ExtensionKt.getExtension(Icons.INSTANCE.getDefault()), null, null, 0.0F, 224, null);
        items[2] = new LibraryItem("library_my_templates", "library_tab_my_templates", "My Templates",
                "Reuse saved worker configurations and workflows. Review their parameters and credentials before using a template in another workflow.",
                BookmarkKt.getBookmark(Icons.INSTANCE.getDefault()), null, null, 0.0F, 224, null);
        // The only entry whose icon comes from NavigationIcons rather than the default icon set;
        // its second identifier shares the library_marketplace prefix with the last entry.
        items[3] = new LibraryItem("library_segments", "library_marketplace_segments", "Workers and Workflows",
                "Switch between individual workers and whole starter workflows. A starter workflow can include its workers, sample files, and a connected graph.",
                NavigationIcons.INSTANCE.getWorkflowIcon(), null, null, 0.0F, 224, null);
        // Reuses the Store icon from the first entry, so two entries in the list show the same
        // icon.
        items[4] = new LibraryItem("library_marketplace", "library_marketplace_content", "Inspect before installing",
                "Open an item to read its README, ports, and source. The Validated badge identifies an unmodified Exampleco-reviewed catalog copy; review code before running it on your computer.",
                StoreKt.getStore(Icons.INSTANCE.getDefault()), null, null, 0.0F, 224, null);
        return CollectionsKt.listOf(items);
    }
}
