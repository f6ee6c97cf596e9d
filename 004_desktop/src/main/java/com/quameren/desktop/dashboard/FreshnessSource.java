/*
 * Marks whether data came from the cache or was freshly loaded.
 */
package com.quameren.desktop.dashboard;

public enum FreshnessSource {
   CACHE,
   FRESH
}
