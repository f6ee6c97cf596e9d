/*
 * Holds a single static ThreadLocal list of PinnedArtifact values, so each thread sees only the
 * list that it set itself.
 */
package com.quameren.desktop.domain.preferences;

import com.quameren.desktop.domain.models.builder.PinnedArtifact;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class PinnedArtifactHolder {
    @NotNull
    private static final ThreadLocal<List<PinnedArtifact>> pinnedArtifacts = new ThreadLocal<>();

    public static final ThreadLocal<List<PinnedArtifact>> getPinnedArtifacts() {
        return pinnedArtifacts;
    }
}
