/*
 * Two named points at which a device event can fire: after an operation or a projection.
 */
package com.quameren.desktop.automation;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum DeviceEventTiming {
    AFTER_DEVICE_OPERATION,
    AFTER_DEVICE_PROJECTION;

    private static final EnumEntries<DeviceEventTiming> ENTRIES = EnumEntriesKt.enumEntries(values());
}
