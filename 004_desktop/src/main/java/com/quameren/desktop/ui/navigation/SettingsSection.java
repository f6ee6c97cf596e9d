/*
 * Two settings sections, MCP and ABOUT. getEntries returns the one shared read-only list, while
 * valuesCopy builds a new array on each call.
 */
package com.quameren.desktop.ui.navigation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SettingsSection {
    MCP,
    ABOUT;

    private static final EnumEntries<SettingsSection> ENTRIES = EnumEntriesKt.enumEntries(values());

    public static SettingsSection[] valuesCopy() {
        return values().clone();
    }

    @NotNull
    public static EnumEntries<SettingsSection> getEntries() {
        return ENTRIES;
    }
}
