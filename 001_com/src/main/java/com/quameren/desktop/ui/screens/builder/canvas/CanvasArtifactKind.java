/*
 * Names four kinds of canvas artifact: static files and folders, pinned artifacts and output
 * artifacts.
 */
package com.quameren.desktop.ui.screens.builder.canvas;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum CanvasArtifactKind {
    STATIC_FILE,
    STATIC_FOLDER,
    PINNED_ARTIFACT,
    OUTPUT_ARTIFACT;

    private static final EnumEntries<CanvasArtifactKind> ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * Clones the array from values(), so each caller gets its own array to modify.
     */
    public static CanvasArtifactKind[] valuesCopy() {
        return values().clone();
    }
}
