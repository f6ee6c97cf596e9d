package com.quameren.desktop.domain.projectpackage;

/**
 * The kind of a project package.
 */
public enum PackageKind {
    /**
     * Only three kinds exist, so a switch over PackageKind must cover each one.
     */
    TEMPLATE,
    HANDOVER,
    CUSTOM
}
