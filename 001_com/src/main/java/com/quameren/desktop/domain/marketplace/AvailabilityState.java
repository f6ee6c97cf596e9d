/*
 * Four availability states, LIVE, CACHED, UNAVAILABLE and DISABLED, in that ordinal order.
 */
package com.quameren.desktop.domain.marketplace;

public enum AvailabilityState {
    LIVE,
    CACHED,
    UNAVAILABLE,
    DISABLED
}
