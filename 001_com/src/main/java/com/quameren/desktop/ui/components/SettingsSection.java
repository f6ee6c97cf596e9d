/*
 * Defines the three settings sections and exposes them through getEntries, which yields them in
 * declaration order: PROJECT, MCP, ABOUT.
 */
package com.quameren.desktop.ui.components;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum SettingsSection {
    PROJECT,
    MCP,
    ABOUT;

    private static final EnumEntries<SettingsSection> entries = EnumEntriesKt.enumEntries(values());

    @NotNull
    public static EnumEntries<SettingsSection> getEntries() {
        return entries;
    }
}
