/*
 * Install states for an item: GET, INSTALLED, UPDATE and two incompatibility cases.
 */
package com.quameren.desktop.domain.marketplace;

public enum InstallStatus {
    GET,
    INSTALLED,
    UPDATE,
    INCOMPATIBLE_SDK,
    REQUIRES_APP_UPDATE
}
