/*
 * Lists the navigation destinations in declaration order, each with a label, an icon name and a
 * route string. getEntries hands out that order, and all eight routes are distinct.
 */
package com.quameren.desktop.ui.navigation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import org.jetbrains.annotations.NotNull;

public enum NavItem {
    /**
     * Plan is labelled Overview and routed as plan, so its label, route and constant name all
     * differ. Match on the route or the constant, not on the label.
     */
    Plan("Overview", "route", "plan"),
    Recordings("Recordings", "videocam", "recordings"),
    WorkflowManager("Workflows", "account_tree", "workflow_manager"),
    Dashboard("Dashboard", "dashboard", "dashboard"),
    ProjectData("Project DB", "database", "project_data"),
    Builder("Builder", "code", "builder"),
    Library("Library", "widgets", "library"),
    Settings("Settings", "settings", "settings");

    @NotNull
    private final String label;
    @NotNull
    private final String icon;
    @NotNull
    private final String route;

    private static final EnumEntries<NavItem> entries = EnumEntriesKt.enumEntries(values());

    NavItem(String label, String icon, String route) {
        this.label = label;
        this.icon = icon;
        this.route = route;
    }

    @NotNull public final String getLabel() { return label; }
    @NotNull public final String getRoute() { return route; }

    @NotNull
    public static EnumEntries<NavItem> getEntries() {
        return entries;
    }
}
