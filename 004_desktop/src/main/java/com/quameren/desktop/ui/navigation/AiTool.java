/*
 * Lists the AI coding tools the navigation UI can configure, each carrying a label to show, an
 * identifier for its copy-config command, and a key that names it in configuration.
 */
package com.quameren.desktop.ui.navigation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum AiTool {
    CLAUDE_CODE("Claude Code", "copy_mcp_claude_config", "claude_code"),
    CODEX("Codex", "copy_mcp_codex_config", "codex");


    @NotNull
    private final String displayName;

    @NotNull
    private final String copyCommand;

    @NotNull
    private final String configKey;

    private static final EnumEntries<AiTool> ENTRIES = EnumEntriesKt.enumEntries(values());

    /**
     * The three strings are fixed per constant and held in final fields; the getters return them
     * unchanged.
     */
    AiTool(String displayName, String copyCommand, String configKey) {
        this.displayName = displayName;
        this.copyCommand = copyCommand;
        this.configKey = configKey;
    }

    @NotNull
    public final String getDisplayName() {
        return this.displayName;
    }

    @NotNull
    public final String getCopyCommand() {
        return this.copyCommand;
    }

    @NotNull
    public final String getConfigKey() {
        return this.configKey;
    }

    public static AiTool[] valuesCopy() {
        return values().clone();
    }
}
