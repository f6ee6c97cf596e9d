package com.quameren.desktop.domain.projectpackage;

/**
 * Whether a project package on the catalogue is enabled for this app.
 */
public enum PackageAvailability {
    /** The package can be added. */
    ADD,
    /** The package needs a newer app version. */
    REQUIRES_APP_UPDATE,
    /** The package is not available. */
    UNAVAILABLE,
}
