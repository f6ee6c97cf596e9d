/*
 * Whether an item can be added now, needs an app update, or cannot be added.
 */
package com.quameren.desktop.domain.marketplace;

public enum AddAvailability {
    ADD,
    REQUIRES_APP_UPDATE,
    UNAVAILABLE
}
