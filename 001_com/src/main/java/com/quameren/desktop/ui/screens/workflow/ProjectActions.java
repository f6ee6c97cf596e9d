/*
 * Declares the project operations for the workflow screens: a StateFlow of FileTreeState to
 * observe, plus commands to select, open, create, rename, remove, import into, save, export,
 * reload and close projects.
 */
package com.quameren.desktop.ui.screens.workflow;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.flow.StateFlow;

import org.jetbrains.annotations.NotNull;

/**
 * Project operations used by the workflow screens.
 */
public interface ProjectActions {
    @NotNull
    StateFlow<FileTreeState> observeState();

    void reload();

    void close();

    void selectProject(@NotNull String path);

    void removeProject(@NotNull String path);

    void createProject();

    void openProjectFolder();

    void renameProject(@NotNull String path);

    void openProject(@NotNull String path);

    void importFile(@NotNull File file);

    void saveProject();

    void exportProject();

    /**
     * Accepts a no-argument Kotlin block that returns Unit.
     */
    void runWhenReady(@NotNull Function0<Unit> block);

    /**
     * The boolean picks between the relative and the non-relative form of the path.
     */
    void copyPath(@NotNull String path,
        boolean relative);
}
