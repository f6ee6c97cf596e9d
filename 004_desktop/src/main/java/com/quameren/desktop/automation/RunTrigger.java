/*
 * Names the two triggers, after a device operation or after a device projection.
 */
package com.quameren.desktop.automation;

public enum RunTrigger {
   AFTER_DEVICE_OPERATION,
   AFTER_DEVICE_PROJECTION
}
