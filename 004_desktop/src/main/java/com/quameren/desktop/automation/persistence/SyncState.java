/*
 * Three sync status values: SYNC_PENDING, SYNCED and UNKNOWN.
 */
package com.quameren.desktop.automation.persistence;

public enum SyncState {
   SYNC_PENDING,
   SYNCED,
   UNKNOWN
}
