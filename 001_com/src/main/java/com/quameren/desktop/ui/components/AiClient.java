/*
 * Describes each supported AI tool with a fixed display name, config action id, short key and
 * description, all set once per constant through the constructor in that argument order.
 * getCopiedMessage builds a confirmation sentence from the description alone.
 */
package com.quameren.desktop.ui.components;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

/** The supported AI coding tools. */
public enum AiClient {
    CLAUDE_CODE("Claude Code", "copy_mcp_claude_config", "claude_code", "Claude Code, in the Claude desktop app or your terminal"),
    CODEX("Codex", "copy_mcp_codex_config", "codex", "Codex, in the Codex app or your terminal");

    @NotNull private final String displayName;
    @NotNull private final String configAction;
    @NotNull private final String key;
    @NotNull private final String description;
    private static final EnumEntries<AiClient> entries = EnumEntriesKt.enumEntries(values());

    AiClient(String displayName, String configAction, String key, String description) {
        this.displayName = displayName;
        this.configAction = configAction;
        this.key = key;
        this.description = description;
    }

    public final @NotNull String getDisplayName() { return displayName; }
    public final @NotNull String getConfigAction() { return configAction; }
    public final @NotNull String getKey() { return key; }
    public final @NotNull String getDescription() { return description; }
    /**
     * Wraps the description unchanged, so for CODEX it returns "Prompt copied. Paste it into
     * Codex, in the Codex app or your terminal." A description that already ended in a period
     * would produce a doubled period.
     */
    public final @NotNull String getCopiedMessage() { return "Prompt copied. Paste it into " + description + "."; }
}
